package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof Addon && mId.equals(((Addon) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return mId;
    }
}
