/*
 * The date lines of the clock card for one day, in Arabic or English: the Gregorian and the Hijri
 * (Umm al-Qura) date, each written out ("Thursday, 26 November" and "15 Jumada II 1448 AH") and
 * numeric ("26/11/2026" and "15/6/1448"). Digits are Western; the clock face turns them into
 * Arabic-Indic ones when its numerals ask for that. The card builds one instance and rebuilds it
 * only when matches says the day or language changed.
 */
package com.brarifen.pro;

import android.icu.text.DateFormat;
import android.icu.util.IslamicCalendar;
import android.icu.util.ULocale;

import java.util.Calendar;

final class ClockDates {
    final String gregorian, gregorianNumeric, hijri, hijriNumeric;
    private final int year, day;
    private final boolean english;

    ClockDates(Calendar calendar, boolean english) {
        this.english = english;
        year = calendar.get(Calendar.YEAR);
        day = calendar.get(Calendar.DAY_OF_YEAR);
        // The Latin numbering keyword keeps Arabic text in Western digits.
        ULocale locale = new ULocale((english ? "en" : "ar") + "@numbers=latn");
        android.icu.util.GregorianCalendar western = new android.icu.util.GregorianCalendar(
                android.icu.util.TimeZone.getTimeZone(calendar.getTimeZone().getID()), locale);
        western.setTimeInMillis(calendar.getTimeInMillis());
        IslamicCalendar islamic = new IslamicCalendar(
                android.icu.util.TimeZone.getTimeZone(calendar.getTimeZone().getID()), locale);
        islamic.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        islamic.setTimeInMillis(calendar.getTimeInMillis());
        // The weekday and the day are parted by the language's comma, which the wide clock splits
        // at to put the weekday on its own line.
        gregorian = DateFormat.getInstanceForSkeleton(western, "EEEEdMMMM", locale).format(western);
        gregorianNumeric = DateFormat.getInstanceForSkeleton(western, "ddMMyyyy", locale).format(western);
        hijri = DateFormat.getInstanceForSkeleton(islamic, "dMMMMyG", locale).format(islamic);
        hijriNumeric = DateFormat.getInstanceForSkeleton(islamic, "dMyyyy", locale).format(islamic);
    }

    /**
     * True while calendar is on the same day and the language is the same.
     */
    boolean matches(Calendar calendar, boolean english) {
        return this.english == english && calendar.get(Calendar.YEAR) == year
                && calendar.get(Calendar.DAY_OF_YEAR) == day;
    }
}
