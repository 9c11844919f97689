package cz.dorvezo.softphone.app;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.TogetherStateService;

/**
 * "Together" is true while the engine has a call that has not ended.
 */
public class TogetherStateServiceImpl implements TogetherStateService, Listeners.OnCallStateChanged,
        Listeners.OnCallRepositoryChanged {
    private final MutableLiveData<Boolean> mTogether = new MutableLiveData<>(false);

    public TogetherStateServiceImpl() {
        Listeners.add(this);
    }

    @NonNull
    @Override
    public LiveData<Boolean> isTogether() {
        return mTogether;
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        update();
    }

    @Override
    public void onCallRepositoryChanged() {
        update();
    }

    private void update() {
        final boolean together = Instance.Calls.getNonTerminalCount() > 0;
        if (Looper.myLooper() == Looper.getMainLooper())
            mTogether.setValue(together);
        else
            mTogether.postValue(together);
    }
}
