/*
 * Shows the call that GuiCallHandler marks as controlled, and closes once that call ends or stops
 * being controlled. onCreate registers with the handler, reads the controlled call and finishes at
 * once when there is none; later events are matched to mCall by event id. Each lifecycle step is
 * also reported to a CallActivityLifecycleServiceNotifier when one is registered.
 */
package cz.dorvezo.softphone.call;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.Connection;
import cz.dorvezo.startup.Embryo;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * The call screen: the controlled call's remote party, its state and a hang
 * up button. It closes when the call ends.
 */
public class CallActivity extends Activity implements Listeners.OnCallStateChanged, GuiCallHandler.Listener {
    private TextView mRemoteView;
    private TextView mStateView;
    @Nullable
    private CallEvent mCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_activity);
        mRemoteView = findViewById(R.id.call_remote);
        mStateView = findViewById(R.id.call_state);
        // The hang up reaches the engine only while a call is held; the screen closes either way.
        findViewById(R.id.call_hangup).setOnClickListener(v -> {
            if (mCall != null)
                Connection.hangup(mCall, "User hangup");
            finish();
        });
        // Reported before the controlled-call check, so a screen that finishes straight away still
        // sends created, and later destroyed.
        notifier(n -> n.onCallActivityCreated());
        final GuiCallHandler handler = getService(GuiCallHandler.class);
        if (handler != null) {
            // The listener is added before the controlled call is read, so a change in between is
            // not missed; onDestroy removes it even when onCreate finished early.
            handler.addListener(this);
            mCall = handler.getControlledCall();
        }
        if (mCall == null) {
            finish();
            return;
        }
        final RemoteUser remoteUser = mCall.getRemoteUser();
        // Without a remote user the remote line stays empty.
        mRemoteView.setText(remoteUser != null ? remoteUser.getTransportUri() : "");
        mStateView.setText(R.string.call_in_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifier(n -> n.onCallActivityResumed());
    }

    @Override
    protected void onPause() {
        notifier(n -> n.onCallActivityPaused());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        final GuiCallHandler handler = getService(GuiCallHandler.class);
        if (handler != null)
            handler.removeListener(this);
        notifier(n -> n.onCallActivityDestroyed());
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        // Events for other calls are ignored by comparing event ids; the state text is the enum
        // name, and a terminal state closes the screen.
        if (mCall == null || event == null || !Objects.equals(event.getEventId(), mCall.getEventId()))
            return;
        mStateView.setText(state.name());
        if (state.isTerminal())
            finish();
    }

    @Override
    public void onControlledCallChanged(CallEvent event, boolean controlled) {
        if (controlled) {
            // A newly controlled call replaces mCall and its remote party is shown; the state text
            // stays as it was until that call's next state change.
            mCall = event;
            final RemoteUser remoteUser = event.getRemoteUser();
            mRemoteView.setText(remoteUser != null ? remoteUser.getTransportUri() : "");
        } else if (mCall != null && Objects.equals(event.getEventId(), mCall.getEventId())) {
            finish();
        }
    }

    private static void notifier(Consumer<CallActivityLifecycleServiceNotifier> action) {
        // Lifecycle reports are dropped when no notifier service is registered.
        if (Embryo.hasService(CallActivityLifecycleServiceNotifier.class))
            action.accept(Embryo.getService(CallActivityLifecycleServiceNotifier.class));
    }
}
