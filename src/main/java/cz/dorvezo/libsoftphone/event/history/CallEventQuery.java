package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Selects call events of the history. Unset fields do not restrict the result.
 */
public final class CallEventQuery {
    /** Bit mask of directions: 1 incoming, 2 outgoing; 0 means any. */
    @JNI
    public int directionMask;
    /** Remote address to match exactly, or null. */
    @Nullable
    @JNI
    public String remoteUserPattern;
    /** Only events before this time (exclusive), or null. */
    @Nullable
    @JNI
    public Timestamp olderThan;
    /** Only events after this time (exclusive), or null. */
    @Nullable
    @JNI
    public Timestamp newerThan;

    @JNI
    public CallEventQuery() {
    }
}
