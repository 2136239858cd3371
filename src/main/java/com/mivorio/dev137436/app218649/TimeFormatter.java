package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download progress.
 */
public final class TimeFormatter {
    private TimeFormatter() {}

    /** Milliseconds as "m:ss". */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds as "m:ss". */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /** The pattern gets the done and the total size as its two string arguments. */
    public static String formatDownloadProgress(Context context, long doneBytes, long totalBytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, doneBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The pattern gets the done size as its string argument. */
    public static String formatDownloadBytes(Context context, long doneBytes, String pattern) {
        return String.format(pattern, Formatter.formatShortFileSize(context, doneBytes));
    }

    /** Bytes scaled to kilobytes so that a ProgressBar's int range holds them. */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
