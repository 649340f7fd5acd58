package com.dordarix.jefactorymp3;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Example: 65000 gives "1:05"; negative times count as 0.
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
