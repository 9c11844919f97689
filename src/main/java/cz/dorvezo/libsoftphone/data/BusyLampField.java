/*
 * Mutable holder for a watched uri and its busy lamp state. The no-argument constructor, used from
 * native code, starts it as Unknown with no uri.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * Busy lamp (dialog subscription) state of a watched uri.
 */
public final class BusyLampField {
    @JNI
    public enum State {
        Unknown,
        WaitingForFirstStatusUpdate,
        NotFound,
        Error,
        Idle,
        Ringing,
        Established,
        DoNotDisturb,
    }

    /**
     * Never null; the no-argument constructor sets Unknown.
     */
    @NonNull
    @JNI
    public State state;
    @Nullable
    @JNI
    public String uri;

    @JNI
    public BusyLampField() {
        this(State.Unknown, null);
    }

    public BusyLampField(@NonNull State state, @Nullable String uri) {
        this.state = state;
        this.uri = uri;
    }
}
