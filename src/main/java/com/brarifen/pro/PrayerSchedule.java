/*
 * Finds, across one or more monthly prayer tables, the nearest prayer time after a given instant
 * and the nearest one at or before it. around() walks every day entry within three days of now. It
 * turns each PrayerCard key's time into an instant in the given zone, or parses it directly when
 * it is an ISO instant. It keeps the earliest future and the latest past candidate as Next values,
 * and next() returns only the future one.
 */
package com.brarifen.pro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Prayer-table selection and next-boundary calculation.
final class PrayerSchedule {
    private PrayerSchedule() {}

    /**
     * One chosen prayer boundary: its index into PrayerCard.KEYS, HH:mm text, the table's
     * dd-MM-yyyy date, the epoch instant and whole minutes left until it.
     */
    static final class Next {
        final int index;
        final String time;
        final String date;
        final long instant;
        final int minutes;

        Next(int index, String time, String date, long instant, long now) {
            this.index = index;
            this.time = time;
            this.date = date;
            this.instant = instant;
            // Rounds up to whole minutes and clamps past instants to 0: 61 s ahead gives
            // (61000+59999)/60000 = 2, and 30 s past gives 0.
            this.minutes = (int) Math.max(0,
                    (instant - now + 59999) / 60000);
        }
    }

    static final class Around {
        Next next;
        Next previous;
    }

    static Next next(JSONArray[] tables, long now, String timezone)
            throws Exception {
        return around(tables, now, timezone).next;
    }

    /**
     * Null tables are skipped; if no time qualifies, the matching field of the result stays null.
     */
    static Around around(JSONArray[] tables, long now, String timezone)
            throws Exception {
        TimeZone zone = TimeZone.getTimeZone(timezone);
        Next previous = null;
        Next next = null;
        SimpleDateFormat day =
                new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        day.setTimeZone(zone);
        // Strict parsing makes an impossible date such as day 31 of month 02 throw instead of
        // rolling into the next month.
        day.setLenient(false);
        for (JSONArray table : tables) {
            if (table == null) continue;
            for (int dayIndex = 0; dayIndex < table.length(); dayIndex++) {
                JSONObject item = table.getJSONObject(dayIndex);
                JSONObject times = item.getJSONObject("timings");
                String date = item.getJSONObject("date")
                        .getJSONObject("gregorian").getString("date");
                long dayStart = day.parse(date).getTime();
                // Only days starting within 72 hours either side of now are considered, which
                // skips the rest of long or adjacent tables.
                if (dayStart < now - 72 * 3600000L
                        || dayStart > now + 72 * 3600000L) {
                    continue;
                }
                int maghrib = PrayerCard.minutes(times.getString("Maghrib"));
                for (int i = 0; i < PrayerCard.KEYS.length; i++) {
                    String value = times.getString(PrayerCard.KEYS[i]);
                    int minutes = PrayerCard.minutes(value);
                    Calendar candidate = Calendar.getInstance(zone);
                    candidate.setTimeInMillis(dayStart);
                    // A fifth time earlier than Maghrib lies past midnight,
                    // on the next calendar day.
                    if (i == 4 && minutes < maghrib) {
                        candidate.add(Calendar.DATE, 1);
                    }
                    candidate.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    candidate.set(Calendar.MINUTE, minutes % 60);
                    candidate.set(Calendar.SECOND, 0);
                    candidate.set(Calendar.MILLISECOND, 0);
                    // An ISO value is used as an exact instant; otherwise the day's local midnight
                    // plus the parsed minutes is used. The HH:mm text is always built from
                    // minutes.
                    long prayerTime = value.contains("T")
                            ? isoInstant(value) : candidate.getTimeInMillis();
                    boolean future = prayerTime > now;
                    Next current = future ? next : previous;
                    // A time exactly equal to now counts as previous, and because the comparisons
                    // are strict, ties keep the first candidate seen.
                    if (current == null
                            || (future ? prayerTime < current.instant
                            : prayerTime > current.instant)) {
                        Next selected = new Next(i,
                                String.format(Locale.US, "%02d:%02d",
                                        minutes / 60, minutes % 60),
                                date, prayerTime, now);
                        if (future) next = selected;
                        else previous = selected;
                    }
                }
            }
        }
        Around around = new Around();
        around.next = next;
        around.previous = previous;
        return around;
    }

    // Parses an ISO 8601 instant with a Z or +hh:mm/-hh:mm offset.
    static long isoInstant(String value) throws Exception {
        // Only the full form with seconds is accepted; fractional seconds or a missing offset
        // throw.
        Matcher match = Pattern.compile(
                "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})"
                + "(Z|[+-]\\d{2}:\\d{2})$").matcher(value);
        if (!match.matches()) throw new Exception("Invalid zoned prayer instant");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // Non-lenient fields make an out-of-range month, day or hour throw when the time is
        // computed, instead of rolling over.
        utc.setLenient(false);
        utc.set(Integer.parseInt(match.group(1)),
                Integer.parseInt(match.group(2)) - 1,
                Integer.parseInt(match.group(3)),
                Integer.parseInt(match.group(4)),
                Integer.parseInt(match.group(5)),
                Integer.parseInt(match.group(6)));
        String offset = match.group(7);
        int offsetMinutes = 0;
        if (!"Z".equals(offset)) {
            int hours = Integer.parseInt(offset.substring(1, 3));
            int minutes = Integer.parseInt(offset.substring(4, 6));
            // Offsets beyond 14 hours or 59 minutes are rejected.
            if (hours > 14 || minutes > 59) throw new Exception("Invalid UTC offset");
            offsetMinutes = (hours * 60 + minutes)
                    * (offset.charAt(0) == '-' ? -1 : 1);
        }
        // Subtracting the offset turns the wall-clock reading into UTC; with +03:00 the result is
        // three hours earlier than the same reading taken as UTC.
        return utc.getTimeInMillis() - offsetMinutes * 60000L;
    }
}
