package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

/**
 * A call in the history. Posting a new outgoing call event places the call; its live state is
 * read through {@code Instance.Calls}.
 */
public class CallEvent extends Event {
    /** Result of a call that was answered or placed and connected. */
    public static final int RESULT_ESTABLISHED = 1;
    /** Result of an incoming call nobody answered. */
    public static final int RESULT_MISSED = 2;
    /** Result of a call that was rejected or failed. */
    public static final int RESULT_FAILED = 3;

    @JNI
    public CallEvent() {
    }

    /**
     * When the call started; for an initial event, now.
     */
    @NonNull
    public Timestamp getTimestamp() {
        return Timestamp.fromMilliseconds(getTime());
    }
}
