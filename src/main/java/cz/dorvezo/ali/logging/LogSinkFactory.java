package cz.dorvezo.ali.logging;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Gives the log sinks used by {@link cz.dorvezo.ali.Log}.
 * <p>
 * The normal sink writes each line to {@link android.util.Log} under the tag made of the scopes
 * joined by "/", and keeps the most recent lines in memory for sharing a device log
 * ({@link #getRecentLines()}).
 */
public final class LogSinkFactory {
    /** Lines kept in memory by the normal sink. */
    public static final int RECENT_LINES = 2000;

    private static final char[] LEVEL_LETTERS = {'D', 'I', 'W', 'E', 'B'};

    private static final ArrayDeque<String> sRecent = new ArrayDeque<>();

    private static final LogSink NORMAL = (scopes, level, site, timestampMicros, immediate, message) -> {
        final String tag = String.join("/", scopes);
        final String text = site == null || site.isEmpty() ? message : site + ": " + message;
        try {
            switch (level) {
                case LogSink.LEVEL_DEVELOPER:
                    android.util.Log.d(tag, text);
                    break;
                case LogSink.LEVEL_INFO:
                    android.util.Log.i(tag, text);
                    break;
                case LogSink.LEVEL_WARNING:
                    android.util.Log.w(tag, text);
                    break;
                default:
                    android.util.Log.e(tag, text);
                    break;
            }
        } catch (RuntimeException | LinkageError e) {
            // android.util.Log does not work outside a device or Robolectric.
            System.err.println(tag + " " + text);
        }
        remember(tag, level, timestampMicros, text);
    };

    private LogSinkFactory() {
    }

    /**
     * The sink every Log created without an explicit sink writes to. Cheap and usable at any
     * time, also before the application starts.
     */
    @NonNull
    public static LogSink getNormalLogSink() {
        return NORMAL;
    }

    private static void remember(String tag, int level, long timestampMicros, String text) {
        final char letter = level >= 0 && level < LEVEL_LETTERS.length ? LEVEL_LETTERS[level] : '?';
        final String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT)
                .format(new Date(timestampMicros / 1000));
        final String line = time + " " + letter + " " + tag + ": " + text;
        synchronized (sRecent) {
            sRecent.addLast(line);
            while (sRecent.size() > RECENT_LINES) {
                sRecent.removeFirst();
            }
        }
    }

    /**
     * The most recent lines written through the normal sink, oldest first, one per line.
     */
    @NonNull
    public static String getRecentLines() {
        StringBuilder sb = new StringBuilder();
        synchronized (sRecent) {
            for (String line : sRecent) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Forgets the lines kept in memory.
     */
    public static void clearRecentLines() {
        synchronized (sRecent) {
            sRecent.clear();
        }
    }
}
