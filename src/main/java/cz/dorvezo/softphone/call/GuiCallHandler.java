package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Knows which call the GUI controls (the one the call screen and the back-to-call bar show).
 */
public interface GuiCallHandler {
    /** Told when a call becomes or stops being the controlled call. */
    interface Listener {
        /**
         * @param event      the call
         * @param controlled true when it became the controlled call, false when it stopped being it
         */
        void onControlledCallChanged(CallEvent event, boolean controlled);
    }

    /** The controlled call, null when there is no call. */
    @Nullable
    CallEvent getControlledCall();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
