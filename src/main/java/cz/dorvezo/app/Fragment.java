package cz.dorvezo.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.startup.Embryo;

/**
 * Base of the application's fragments: reaches the services, registers the SDK listeners it
 * implements while it is started, and disposes handles when it is destroyed.
 */
public class Fragment extends androidx.fragment.app.Fragment {

    private final List<Disposable> mDisposeOnDestroy = new ArrayList<>();
    private Disposable mListenersRegistration;

    public Fragment() {
        super();
    }

    /**
     * The service bound to the type (see {@link Embryo#getService}).
     */
    public <T> T getService(@NonNull Class<T> type) {
        return Embryo.getService(type);
    }

    /**
     * Disposes the handle when this fragment is destroyed.
     */
    public void disposeWhenDestroyed(@Nullable Disposable disposable) {
        if (disposable != null) {
            mDisposeOnDestroy.add(disposable);
        }
    }

    /**
     * Lets the fragment consume the back key before its activity does.
     *
     * @return true when consumed
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        mListenersRegistration = SdkListeners.register(this);
    }

    @Override
    public void onStop() {
        if (mListenersRegistration != null) {
            mListenersRegistration.dispose();
            mListenersRegistration = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        for (Disposable disposable : mDisposeOnDestroy) {
            disposable.dispose();
        }
        mDisposeOnDestroy.clear();
        super.onDestroy();
    }
}
