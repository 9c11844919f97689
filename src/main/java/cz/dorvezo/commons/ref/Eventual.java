package cz.dorvezo.commons.ref;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.commons.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A value that may arrive later. It is set once; listeners added before that get it when it is
 * set, listeners added after get it at once (on the thread that adds or sets).
 */
public final class Eventual<T> {
    private final List<Consumer<? super T>> mListeners = new ArrayList<>();
    private T mValue;
    private boolean mHasValue;

    /**
     * An eventual without a value yet.
     */
    public Eventual() {
    }

    /**
     * An eventual that already holds the given value.
     */
    @NonNull
    public static <T> Eventual<T> of(@NonNull T value) {
        Eventual<T> result = new Eventual<>();
        result.set(value);
        return result;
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
     * The value, if it arrived.
     */
    @NonNull
    public synchronized Optional<T> toOptional() {
        return Optional.ofNullable(mValue);
    }

    /**
     * Sets the value and hands it to the waiting listeners.
     *
     * @return false (and nothing changes) when a value was already set.
     */
    public boolean set(@NonNull T value) {
        Objects.requireNonNull(value, "value is null");
        final List<Consumer<? super T>> listeners;
        synchronized (this) {
            if (mHasValue) {
                return false;
            }
            mValue = value;
            mHasValue = true;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
            notifyAll();
        }
        for (Consumer<? super T> listener : listeners) {
            listener.accept(value);
        }
        return true;
    }

    /**
     * Hands the value to the listener once it arrives, or now if it is there.
     *
     * @return a handle that removes the listener if it did not run yet.
     */
    @NonNull
    public Disposable whenAvailable(@NonNull Consumer<? super T> listener) {
        final T value;
        synchronized (this) {
            if (!mHasValue) {
                mListeners.add(listener);
                return Disposable.fromRunnable(() -> {
                    synchronized (Eventual.this) {
                        mListeners.remove(listener);
                    }
                });
            }
            value = mValue;
        }
        listener.accept(value);
        return Disposable.disposed();
    }

    /**
     * Waits at most the given time for the value.
     *
     * @return the value, or null when it did not arrive in time or the thread was interrupted.
     */
    @Nullable
    public synchronized T await(long timeout, @NonNull TimeUnit unit) {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        try {
            while (!mHasValue) {
                final long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return null;
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return mValue;
    }

    @Override
    public synchronized String toString() {
        return mHasValue ? "Eventual[" + mValue + "]" : "Eventual[pending]";
    }
}
