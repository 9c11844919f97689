package cz.dorvezo.commons;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Ties a {@link Disposable} to a lifecycle: it is disposed when the owner's lifecycle reaches the
 * given event, or when it is destroyed, whichever comes first.
 */
public final class LifecycleDisposableHolder implements LifecycleEventObserver {
    private final Lifecycle mLifecycle;
    private final Lifecycle.Event mEvent;
    private Disposable mDisposable;

    private LifecycleDisposableHolder(Lifecycle lifecycle, Lifecycle.Event event, Disposable disposable) {
        mLifecycle = lifecycle;
        mEvent = event;
        mDisposable = disposable;
    }

    /**
     * Disposes the given handle when the owner's lifecycle sends the given event (or ON_DESTROY).
     * A null handle is ignored; an owner already destroyed disposes it at once.
     *
     * @return the same handle, for disposing it earlier.
     */
    @Nullable
    public static Disposable disposeOn(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event,
                                       @Nullable Disposable disposable) {
        if (disposable == null || disposable.isDisposed()) {
            return disposable;
        }
        final Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            disposable.dispose();
            return disposable;
        }
        lifecycle.addObserver(new LifecycleDisposableHolder(lifecycle, event, disposable));
        return disposable;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == mEvent || event == Lifecycle.Event.ON_DESTROY) {
            mLifecycle.removeObserver(this);
            final Disposable disposable = mDisposable;
            mDisposable = null;
            if (disposable != null) {
                disposable.dispose();
            }
        }
    }
}
