package cz.dorvezo.libsoftphone.call;

import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.Log;

/**
 * In-memory {@link CallRedirectionManager}; one call waits at a time.
 */
public class DefaultCallRedirectionManager implements CallRedirectionManager {
    private static final Log LOG = new Log(DefaultCallRedirectionManager.class);

    private final MutableLiveData<RedirectState> mStateLiveData = new MutableLiveData<>(RedirectState.Idle);
    private RedirectState mState = RedirectState.Idle;
    private Uri mSourceHandle;
    private RedirectSource mSource;

    @NonNull
    @Override
    public synchronized RedirectState getState() {
        return mState;
    }

    @NonNull
    @Override
    public LiveData<RedirectState> getStateLiveData() {
        return mStateLiveData;
    }

    @Nullable
    @Override
    public synchronized Uri getSourceHandle() {
        return mSourceHandle;
    }

    @Override
    public void assignSource(@NonNull Uri handle, @NonNull RedirectSource source) {
        RedirectSource previous;
        synchronized (this) {
            previous = mState == RedirectState.SourceAssigned ? mSource : null;
            mSource = source;
            mSourceHandle = handle;
        }
        if (previous != null) {
            LOG.warning("New call dialled while another waits, letting the old one through");
            previous.placeCallUnmodified();
        }
        LOG.info("Call to %s waits for redirect", handle);
        setState(RedirectState.SourceAssigned);
    }

    @Override
    public void redirect() {
        RedirectSource source = takeSource();
        if (source == null) {
            return;
        }
        LOG.info("Call redirected to the app");
        source.cancelCall();
        setState(RedirectState.Redirected);
    }

    @Override
    public void cancelRedirect() {
        RedirectSource source = takeSource();
        if (source == null) {
            return;
        }
        LOG.info("Redirect cancelled, the system places the call");
        source.placeCallUnmodified();
        setState(RedirectState.Cancelled);
    }

    @Nullable
    private synchronized RedirectSource takeSource() {
        if (mState != RedirectState.SourceAssigned || mSource == null) {
            return null;
        }
        RedirectSource source = mSource;
        mSource = null;
        mSourceHandle = null;
        return source;
    }

    private void setState(RedirectState state) {
        synchronized (this) {
            mState = state;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mStateLiveData.setValue(state);
        } else {
            mStateLiveData.postValue(state);
        }
    }
}
