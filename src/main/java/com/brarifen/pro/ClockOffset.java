/*
 * Lets the clock be shown ahead of or behind real time while the device clock stays unchanged.
 */
package com.brarifen.pro;

import java.util.Calendar;

/**
 * Display-only clock correction: returns a copy of the calendar shifted by
 * the given minutes, or the original when there is no offset.
 */
final class ClockOffset {
    private ClockOffset() {}

    static Calendar adjusted(Calendar real, int minutes) {
        if (minutes == 0) return real;
        // The clone leaves the caller's calendar as it was, and add rolls over days, so 23:50 plus
        // 20 becomes 00:10 of the next day.
        Calendar shifted = (Calendar) real.clone();
        shifted.add(Calendar.MINUTE, minutes);
        return shifted;
    }
}
