/*
 * Formats minute-of-day values as clock strings and draws a time centred on a canvas, with an
 * optional AM/PM or Arabic period marker beside it. drawTime measures the time and the marker with
 * one shared Paint, then shrinks both together to fit the allowed width. readyTime supplies the
 * size setting, theme colours and font. period reads the same h24 and show-period preferences that
 * settings exposes as toggles, with matching defaults.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;

final class ClockFormat {
    /**
     * Shared by every draw call, so drawTime sets typeface, size and colour again before each
     * piece of text it draws.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final String SHOW_PERIOD = "clock_show_period";

    static String time(int minutes, boolean h24) {
        return format(minutes, h24, "%02d:%02d");
    }

    static String dashboardTime(int minutes, boolean h24) {
        return format(minutes, h24, "%d:%02d");
    }

    private static String format(int minutes, boolean h24, String style) {
        int hour = minutes / 60;
        if (!h24) {
            // Converts 0..23 to 12-hour form: hour 0 gives 12, hour 13 gives (24 % 12) + 1 = 1,
            // and hour 12 stays 12.
            hour = (hour + 11) % 12 + 1;
        }
        return String.format(Locale.US, style, hour, minutes % 60);
    }

    static void drawTime(Canvas canvas, String value, float x, float y,
            float textSize, float maxWidth, int inkColor, int subColor,
            Typeface typeface, SharedPreferences prefs, Calendar calendar) {
        String period = period(prefs, calendar);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        float timeWidth = paint.measureText(value);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize * .30f);
        float periodWidth = paint.measureText(period);
        float gap = period.isEmpty() ? 0 : textSize * .13f;
        // Scale is capped at 1, so text only shrinks: a 200 px time, 13 px gap and 40 px marker
        // with maxWidth 220 give 220 / 253 ≈ 0.87.
        float scale = Math.min(1, maxWidth / (timeWidth + gap + periodWidth));
        // Any non-empty marker other than AM or PM is an Arabic marker, which goes on the left of
        // the time instead of the right.
        boolean arabicPeriod = !period.isEmpty()
                && !"AM".equals(period) && !"PM".equals(period);
        // Moving the time by half the scaled gap plus marker width keeps the whole group centred
        // on x.
        float offset = (gap + periodWidth) * scale / 2;
        paint.setTypeface(typeface);
        paint.setTextSize(textSize * scale);
        paint.setColor(inkColor);
        CardStyle.text(canvas, value, x + (arabicPeriod ? offset : -offset), y, paint);
        if (!period.isEmpty()) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(textSize * scale * .30f);
            paint.setColor(subColor);
            CardStyle.text(canvas, period, x + (arabicPeriod
                    ? -(timeWidth + gap) * scale / 2 : (timeWidth + gap) * scale / 2), y, paint);
        }
    }

    private static String period(SharedPreferences prefs, Calendar calendar) {
        // There is no marker in 24-hour mode or when the user hides it; by default it is shown.
        if (prefs.getBoolean("h24", false)
                || !prefs.getBoolean(SHOW_PERIOD, true)) {
            return "";
        }
        boolean morning = calendar.get(Calendar.HOUR_OF_DAY) < 12;
        // Language defaults to ar, so AM/PM appears only when lang is en.
        return "en".equals(prefs.getString("lang", "ar"))
                ? (morning ? "AM" : "PM") : morning ? "ص" : "م";
    }

    static void readyTime(Context context, Canvas canvas, String value,
            float x, float y, float textSize, float maxWidth, int inkColor,
            Calendar calendar) {
        SharedPreferences prefs = UnifiedSettings.prefs(context);
        int scale = prefs.getInt("text_size", 0);
        // text_size 1 enlarges the text by 12% and 2 shrinks it to 90%; any other value keeps the
        // size. An inkColor of -1 selects the theme ink colour.
        drawTime(canvas, value, x, y, textSize * (scale == 1 ? 1.12f
                : scale == 2 ? .90f : 1f), maxWidth, inkColor == -1
                ? ThemeProfiles.ink(context) : inkColor, ThemeProfiles.sub(context),
                ReadyThemes.font(context, true), prefs, calendar);
    }

    static void settings(Activity activity, LinearLayout parent) {
        UnifiedSettings.toggle(activity, parent, "h24", CarUi.tr(activity,
                "نظام 24 ساعة", "24-hour time"), "clock", "h24", false);
        UnifiedSettings.toggle(activity, parent, ClockFormat.SHOW_PERIOD, CarUi.tr(
                activity, "إظهار ص / م بجانب الساعة", "Show AM / PM beside the clock"),
                "clock", ClockFormat.SHOW_PERIOD, true);
    }
}
