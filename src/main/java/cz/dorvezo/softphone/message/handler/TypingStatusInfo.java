package cz.dorvezo.softphone.message.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Whether the peers of each stream are typing. A stream is active when a typing state is known for
 * it; the state itself may be null ("no update").
 */
public final class TypingStatusInfo {

    private final Map<String, Boolean> mTyping;

    public TypingStatusInfo() {
        this(Collections.emptyMap());
    }

    private TypingStatusInfo(Map<String, Boolean> typing) {
        mTyping = typing;
    }

    /**
     * Whether a typing state is known for the stream; false for a null key.
     */
    public boolean isActive(@Nullable String key) {
        return key != null && mTyping.containsKey(key);
    }

    /**
     * Whether the peers are typing in the stream, or null when there is no update.
     */
    @Nullable
    public Boolean getTyping(@Nullable String key) {
        return key != null ? mTyping.get(key) : null;
    }

    /**
     * A snapshot with the typing state of the stream changed.
     */
    @NonNull
    public TypingStatusInfo with(@NonNull String key, @Nullable Boolean typing) {
        Map<String, Boolean> copy = new HashMap<>(mTyping);
        copy.put(key, typing);
        return new TypingStatusInfo(copy);
    }
}
