package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * An event waiting for the user to pick how to dial it (the call action sheet), with the choices.
 */
public final class CallActionSheetConfig {
    @NonNull
    @JNI
    public Event event;
    @NonNull
    @JNI
    public CallActionSheetConfigEntry[] entries;

    @JNI
    public CallActionSheetConfig(@NonNull Event event, @NonNull CallActionSheetConfigEntry[] entries) {
        this.event = event;
        this.entries = entries;
    }
}
