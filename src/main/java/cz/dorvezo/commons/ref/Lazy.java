package cz.dorvezo.commons.ref;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value computed on first use and kept. The computation runs at most once, also when several
 * threads ask at the same time; a computation that throws is tried again on the next use.
 */
public final class Lazy<T> implements Supplier<T> {
    private Supplier<? extends T> mSupplier;
    private volatile boolean mInitialized;
    private T mValue;

    private Lazy(Supplier<? extends T> supplier) {
        mSupplier = Objects.requireNonNull(supplier, "supplier is null");
    }

    /**
     * A lazy value computed by the given supplier.
     */
    @NonNull
    public static <T> Lazy<T> of(@NonNull Supplier<? extends T> supplier) {
        return new Lazy<>(supplier);
    }

    /**
     * The value, computed now if it was not yet.
     */
    @Override
    public T get() {
        if (!mInitialized) {
            synchronized (this) {
                if (!mInitialized) {
                    mValue = mSupplier.get();
                    mSupplier = null;
                    mInitialized = true;
                }
            }
        }
        return mValue;
    }

    @Override
    public String toString() {
        return mInitialized ? "Lazy[" + mValue + "]" : "Lazy[not computed]";
    }
}
