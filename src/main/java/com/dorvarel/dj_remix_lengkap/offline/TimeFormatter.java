/*
 * Turns a millisecond count into a clock-style label, adding an hours field from 3,600,000 ms on.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import java.util.Locale;

/**
 * Formats the player's positions and durations for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 75,000 gives "1:15".
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 1,999 gives "0:01"; 3,725,000 gives
        // 3725 s, that is 1 h, 2 min and 5 s, hence "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
