/*
 * Tracks the call the GUI controls. It registers itself for the engine's call-state and
 * call-repository reports at construction and recomputes on each report. A change is announced as
 * loss of the old call, then gain of the new one. The copy-on-write list lets listeners add or
 * remove themselves during notification.
 */
package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.call.GuiCallHandler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controlled call is the first call that has not ended; it is worked out again on every call
 * report of the engine, and listeners hear when it changes.
 */
public class GuiCallHandlerImpl implements GuiCallHandler, Listeners.OnCallStateChanged,
        Listeners.OnCallRepositoryChanged {
    private static final Log LOG = new Log(GuiCallHandlerImpl.class);

    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private CallEvent mControlledCall;

    public GuiCallHandlerImpl() {
        Listeners.add(this);
        mControlledCall = findControlledCall();
    }

    @Nullable
    @Override
    public CallEvent getControlledCall() {
        return mControlledCall;
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        // Duplicates are ignored, so a listener added twice is notified once per change.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        update();
    }

    @Override
    public void onCallRepositoryChanged() {
        update();
    }

    @Nullable
    private static CallEvent findControlledCall() {
        // Failures from the engine are logged and treated as no controlled call.
        try {
            return InstanceExt.Calls.Conferences.filterCallByState(Call.State.NON_TERMINAL_STATES).orElse(null);
        } catch (RuntimeException e) {
            LOG.warning("Calls not available: %s", e);
            return null;
        }
    }

    private void update() {
        final CallEvent previous = mControlledCall;
        final CallEvent current = findControlledCall();
        // Calls are compared by event id, so a fresh CallEvent object for the same call is not a
        // change.
        if (sameCall(previous, current))
            return;
        mControlledCall = current;
        // Switching from call A to B notifies (A, false) then (B, true); going from A to no call
        // notifies only (A, false).
        if (previous != null) {
            for (Listener listener : mListeners)
                listener.onControlledCallChanged(previous, false);
        }
        if (current != null) {
            for (Listener listener : mListeners)
                listener.onControlledCallChanged(current, true);
        }
    }

    private static boolean sameCall(@Nullable CallEvent a, @Nullable CallEvent b) {
        // Two nulls match; a null never matches a call.
        if (a == null || b == null)
            return a == b;
        return Objects.equals(a.getEventId(), b.getEventId());
    }
}
