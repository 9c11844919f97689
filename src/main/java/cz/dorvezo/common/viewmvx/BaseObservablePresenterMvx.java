package cz.dorvezo.common.viewmvx;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the presenters of the MVX views: holds the registered listeners.
 *
 * @param <L> the listener type
 */
public abstract class BaseObservablePresenterMvx<L> {

    private final Set<L> mListeners = new LinkedHashSet<>();

    protected BaseObservablePresenterMvx(@NonNull LifecycleOwner owner) {
    }

    /**
     * Told of another lifecycle owner, e.g. a recreated activity.
     */
    public void updateLifecycleOwner(@NonNull LifecycleOwner owner) {
    }

    public final void registerListener(@NonNull L listener) {
        mListeners.add(listener);
    }

    public final void unregisterListener(@NonNull L listener) {
        mListeners.remove(listener);
    }

    /**
     * A snapshot of the registered listeners.
     */
    @NonNull
    protected final Set<L> getListeners() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(mListeners));
    }
}
