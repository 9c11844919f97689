package cz.dorvezo.util;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.R;

/**
 * Formats durations for display.
 */
public final class DateTimeFormatter {

    /**
     * How {@link #formatDuration(Context, int, FormatType)} writes a duration.
     */
    public enum FormatType {
        /** As a clock: "4:05" or "1:02:03". */
        Clock,
        /** In words: "1 h 2 min 3 s", leaving out leading zero parts ("5 s", "2 min 0 s"). */
        Text
    }

    private DateTimeFormatter() {
    }

    /**
     * The duration as a clock: "M:SS", or "H:MM:SS" from one hour. Negative counts as 0.
     */
    @NonNull
    public static String formatDuration(@NonNull Context context, long seconds) {
        return DateUtils.formatElapsedTime(Math.max(0, seconds));
    }

    /**
     * The duration in the given form. Negative counts as 0.
     */
    @NonNull
    public static String formatDuration(@NonNull Context context, int seconds, @NonNull FormatType type) {
        final long total = Math.max(0, seconds);
        if (type == FormatType.Clock) {
            return formatDuration(context, total);
        }
        final long hours = total / 3600;
        final long minutes = (total % 3600) / 60;
        final long secs = total % 60;
        final StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(context.getString(R.string.ali_duration_hours, hours)).append(' ');
        }
        if (hours > 0 || minutes > 0) {
            sb.append(context.getString(R.string.ali_duration_minutes, minutes)).append(' ');
        }
        sb.append(context.getString(R.string.ali_duration_seconds, secs));
        return sb.toString();
    }
}
