package cz.dorvezo.ali.logging;

import androidx.annotation.NonNull;

/**
 * Gives the log sinks used by {@link cz.dorvezo.ali.Log}.
 * <p>
 * The normal sink writes each line to {@link android.util.Log} under the tag made of the scopes
 * joined by "/".
 */
public final class LogSinkFactory {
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
}
