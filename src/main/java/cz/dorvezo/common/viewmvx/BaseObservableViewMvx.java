package cz.dorvezo.common.viewmvx;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the MVX views: holds the root view and the registered listeners.
 *
 * @param <L> the listener type
 */
public abstract class BaseObservableViewMvx<L> {

    private View mRootView;
    private final Set<L> mListeners = new LinkedHashSet<>();

    protected void setRootView(@NonNull View rootView) {
        mRootView = rootView;
    }

    /**
     * The root of the view's layout.
     */
    public View getRootView() {
        return mRootView;
    }

    protected Context getContext() {
        return mRootView.getContext();
    }

    protected <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public void registerListener(@NonNull L listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(@NonNull L listener) {
        mListeners.remove(listener);
    }

    /**
     * A snapshot of the registered listeners.
     */
    @NonNull
    protected Set<L> getListeners() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(mListeners));
    }
}
