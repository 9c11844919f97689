package cz.dorvezo.commons;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A handle to something that can be released once, e.g. a listener registration.
 * <p>
 * Build one from a release action with {@link #fromRunnable(Runnable)}; {@link #disposed()}
 * gives a handle that is already released.
 */
public interface Disposable {

    /**
     * Releases what this handle holds. Calling it again does nothing.
     */
    void dispose();

    /**
     * True once {@link #dispose()} ran.
     */
    boolean isDisposed();

    /**
     * A handle that runs the given action on the first {@link #dispose()} only.
     */
    @NonNull
    static Disposable fromRunnable(@NonNull Runnable onDispose) {
        final AtomicBoolean disposed = new AtomicBoolean();
        return new Disposable() {
            @Override
            public void dispose() {
                if (disposed.compareAndSet(false, true)) {
                    onDispose.run();
                }
            }

            @Override
            public boolean isDisposed() {
                return disposed.get();
            }
        };
    }

    /**
     * A handle that is already disposed; disposing it does nothing.
     */
    @NonNull
    static Disposable disposed() {
        return Disposed.INSTANCE;
    }

    /** The shared already-disposed handle. */
    final class Disposed implements Disposable {
        static final Disposed INSTANCE = new Disposed();

        private Disposed() {
        }

        @Override
        public void dispose() {
        }

        @Override
        public boolean isDisposed() {
            return true;
        }
    }
}
