/*
 * Wraps a millisecond count since the epoch in an immutable value. Equality, hash code and
 * ordering all go by that count alone, so two instances made from the same number are equal and
 * sort as equal. The string form is the bare number.
 */
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.util.Date;

/**
 * A point in time of the event history, in milliseconds since the epoch.
 */
public final class Timestamp implements Comparable<Timestamp> {
    @JNI
    private final long mMilliseconds;

    /**
     * Private, so Java callers get instances only through fromMilliseconds or now.
     */
    @JNI
    private Timestamp(long milliseconds) {
        mMilliseconds = milliseconds;
    }

    @NonNull
    public static Timestamp fromMilliseconds(long milliseconds) {
        return new Timestamp(milliseconds);
    }

    @NonNull
    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public long toMilliseconds() {
        return mMilliseconds;
    }

    @NonNull
    public Date toDate() {
        return new Date(mMilliseconds);
    }

    @Override
    public int compareTo(@NonNull Timestamp other) {
        // Long.compare avoids the overflow a subtraction would hit, as with Long.MIN_VALUE against
        // 1.
        return Long.compare(mMilliseconds, other.mMilliseconds);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof Timestamp && ((Timestamp) obj).mMilliseconds == mMilliseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mMilliseconds);
    }

    @NonNull
    @Override
    public String toString() {
        return Long.toString(mMilliseconds);
    }
}
