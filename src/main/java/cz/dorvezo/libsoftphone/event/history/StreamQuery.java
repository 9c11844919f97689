package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Stream keys with a fixed meaning.
 */
public final class StreamQuery {
    private static final String LEGACY_CALL_HISTORY_STREAM_KEY = "legacyCallHistory";

    private StreamQuery() {
    }

    /**
     * Key of the one stream that holds all calls when the legacy history is used.
     */
    @NonNull
    public static String legacyCallHistoryStreamKey() {
        return LEGACY_CALL_HISTORY_STREAM_KEY;
    }
}
