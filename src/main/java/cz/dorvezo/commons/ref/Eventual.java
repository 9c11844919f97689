package cz.dorvezo.commons.ref;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A value that may arrive later. It is set once.
 */
public final class Eventual<T> {
    private T mValue;
    private boolean mHasValue;

    /**
     * An eventual without a value yet.
     */
    public Eventual() {
    }

    /**
     * True once the value arrived.
     */
    public synchronized boolean hasValue() {
        return mHasValue;
    }

    /**
     * The value, or null while it has not arrived.
     */
    @Nullable
    public synchronized T get() {
        return mValue;
    }

    /**
     * Sets the value.
     *
     * @return false (and nothing changes) when a value was already set.
     */
    public synchronized boolean set(@NonNull T value) {
        Objects.requireNonNull(value, "value is null");
        if (mHasValue) {
            return false;
        }
        mValue = value;
        mHasValue = true;
        return true;
    }

    @Override
    public synchronized String toString() {
        return mHasValue ? "Eventual[" + mValue + "]" : "Eventual[pending]";
    }
}
