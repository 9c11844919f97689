package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

/**
 * A paid or optional feature of the app, known to the engine by its id.
 */
public final class Addon {
    @JNI
    private final String mId;

    @JNI
    public Addon(@NonNull String id) {
        mId = id;
    }

    @NonNull
    public String getId() {
        return mId;
    }
}
