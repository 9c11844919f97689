package cz.dorvezo.ali.logging;

/**
 * Receives log lines from {@link cz.dorvezo.ali.Log}.
 */
public interface LogSink {
    /** Level of developer (debug) messages. */
    int LEVEL_DEVELOPER = 0;
    /** Level of informative messages. */
    int LEVEL_INFO = 1;
    /** Level of warnings. */
    int LEVEL_WARNING = 2;

    /**
     * Writes one log line.
     *
     * @param scopes          Scopes of the log, outermost first; must not be modified.
     * @param level           One of the LEVEL_ constants (0 developer .. 4 bug).
     * @param site            The code site, e.g. "AndroidUtil.getAsset:182".
     * @param timestampMicros Wall-clock time in microseconds since the epoch.
     * @param immediate       True to have the line written out at once; Log passes false.
     * @param message         The formatted message.
     */
    void log(String[] scopes, int level, String site, long timestampMicros, boolean immediate, String message);
}
