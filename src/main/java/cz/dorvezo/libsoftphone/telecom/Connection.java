/*
 * Mirrors one engine call into telecom and relays telecom's requests back to the engine. The
 * constructor sets capabilities, the address and an initial ringing or dialing state. It then
 * registers for engine call and hold callbacks through Listeners and applies the engine's current
 * state at once. Engine callbacks that pass isOurs go through applyState and applyHoldStates; a
 * terminal state runs disconnect, which unregisters and destroys the connection and makes later
 * updates no-ops. Telecom callbacks call Instance.Calls or the native setHold and playDtmf,
 * setting mLocalHangup first where the user ends the call.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;

/**
 * The telecom side of one engine call. It follows the call's state and hold state as the engine
 * reports them, and passes what the user does in the system call UI (answer, reject, hang up,
 * hold, keypad) back to the engine.
 */
public class Connection extends android.telecom.Connection
        implements Listeners.OnCallStateChanged, Listeners.OnCallHoldStateChanged {
    private static final Log LOG = TelecomLog.createLog(Connection.class);

    /**
     * Receives audio route changes of the connection.
     */
    public interface AudioStateListener {
        void onCallAudioStateChanged(CallAudioState state);
    }

    private final CallEvent mCallEvent;
    private final boolean mSelfManaged;
    @Nullable
    private final AudioStateListener mAudioStateListener;
    /**
     * Set before the engine is asked to end the call from this side, so a later Terminated maps to
     * DisconnectCause.LOCAL instead of REMOTE.
     */
    private boolean mLocalHangup;
    /**
     * Set once by disconnect; after that applyState and applyHoldStates return at once, so a
     * destroyed connection never changes state again.
     */
    private boolean mDisconnected;

    public Connection(@NonNull CallEvent event, boolean selfManaged, @Nullable AudioStateListener listener) {
        mCallEvent = event;
        mSelfManaged = selfManaged;
        mAudioStateListener = listener;

        // PROPERTY_SELF_MANAGED exists only from Android 8 (API 26); on older versions the
        // connection carries no such property even when selfManaged is true.
        if (selfManaged && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setConnectionProperties(PROPERTY_SELF_MANAGED);
        }
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        setAudioModeIsVoip(true);

        // With no remote users the address is null and no caller name is set.
        RemoteUser remoteUser = event.getRemoteUserCount() > 0 ? event.getRemoteUser() : null;
        setAddress(TelecomUtil.getCompatibleRemoteUserUri(remoteUser), TelecomManager.PRESENTATION_ALLOWED);
        if (remoteUser != null && remoteUser.getDisplayName() != null && !remoteUser.getDisplayName().isEmpty()) {
            setCallerDisplayName(remoteUser.getDisplayName(), TelecomManager.PRESENTATION_ALLOWED);
        }

        if (event.getDirection() == CallEvent.DIRECTION_INCOMING) {
            setRinging();
        } else {
            setDialing();
        }
        // Registering before reading the current state leaves no window in which an engine change
        // could be missed.
        Listeners.add(this);
        // The call may have moved on while telecom was creating this connection.
        applyState(Instance.Calls.getState(event));
        applyHoldStates(Instance.Calls.getHoldStates(event));
    }

    @NonNull
    public CallEvent getCallEvent() {
        return mCallEvent;
    }

    public boolean isSelfManaged() {
        return mSelfManaged;
    }

    // region Engine to telecom

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        // Every Connection hears about all calls, so events are filtered by event id.
        if (isOurs(event)) {
            applyState(state);
        }
    }

    @Override
    public void onCallHoldStateChanged(CallEvent event, Call.HoldStates states) {
        if (isOurs(event)) {
            applyHoldStates(states);
        }
    }

    /**
     * Moves the telecom state along with the call state. A terminal state disconnects and
     * destroys the connection.
     */
    @JNI
    public void applyState(@Nullable Call.State state) {
        if (state == null || mDisconnected) {
            return;
        }
        LOG.debug("Call %d state %s", mCallEvent.getEventId(), state);
        // States that are neither mapped below nor in TERMINAL_STATES fall to default and leave
        // the telecom state unchanged.
        switch (state) {
            case Trying:
            case Ringing:
                setDialing();
                break;
            case IncomingTrying:
            case IncomingRinging:
                setRinging();
                break;
            case IncomingAnswered:
            case Established:
                // Established while held keeps STATE_HOLDING, so a state update never undoes a
                // hold; only applyHoldStates releases it.
                if (getState() != STATE_HOLDING) {
                    setActive();
                }
                break;
            default:
                if (Call.State.TERMINAL_STATES.contains(state)) {
                    disconnect(toDisconnectCause(state));
                }
                break;
        }
    }

    @JNI
    public void applyHoldStates(@Nullable Call.HoldStates states) {
        if (states == null || mDisconnected) {
            return;
        }
        // Only the local hold flag counts, and only ACTIVE and HOLDING move: a ringing or dialing
        // connection is not put on hold, and a remote hold alone leaves it active.
        int current = getState();
        if (states.isLocallyHeld() && current == STATE_ACTIVE) {
            setOnHold();
        } else if (!states.isLocallyHeld() && current == STATE_HOLDING) {
            setActive();
        }
    }

    /**
     * Terminated becomes LOCAL when mLocalHangup was set by hangup, onReject, onDisconnect or
     * onAbort, else REMOTE; ANSWERED_ELSEWHERE needs Android 10, with OTHER used before that.
     */
    private DisconnectCause toDisconnectCause(Call.State state) {
        switch (state) {
            case Busy:
                return new DisconnectCause(DisconnectCause.BUSY);
            case Error:
            case Unauthorized:
                return new DisconnectCause(DisconnectCause.ERROR);
            case IncomingRejected:
                return new DisconnectCause(DisconnectCause.REJECTED);
            case IncomingMissed:
                return new DisconnectCause(DisconnectCause.MISSED);
            case IncomingAnsweredElsewhere:
                return new DisconnectCause(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? DisconnectCause.ANSWERED_ELSEWHERE : DisconnectCause.OTHER);
            case Terminated:
                return new DisconnectCause(mLocalHangup ? DisconnectCause.LOCAL : DisconnectCause.REMOTE);
            default:
                return new DisconnectCause(DisconnectCause.OTHER);
        }
    }

    /**
     * The flag and Listeners.remove come first so no later engine update reaches this connection;
     * the conference is captured up front and this connection then leaves it.
     */
    private void disconnect(DisconnectCause cause) {
        mDisconnected = true;
        Listeners.remove(this);
        android.telecom.Conference conference = getConference();
        setDisconnected(cause);
        destroy();
        // A conference ends with its last call.
        if (conference != null) {
            conference.removeConnection(this);
            // For example a two-call conference stays up when one call ends and is disconnected
            // with the same cause when the second one ends.
            if (conference.getConnections().isEmpty()) {
                conference.setDisconnected(cause);
                conference.destroy();
            }
        }
    }

    // endregion

    // region Telecom to engine

    /**
     * Hangs up the call from the app's own UI; a call that telecom holds is reported ended locally.
     */
    public static void hangup(@NonNull CallEvent call, @NonNull String reason) {
        // The service may not be running or may hold no connection for the call; then only the
        // engine hangup happens and a later Terminated maps to REMOTE.
        ConnectionService service = ConnectionService.getInstance();
        Connection connection = service != null ? service.connectionForCall(call) : null;
        if (connection != null) {
            connection.mLocalHangup = true;
        }
        // The flag is set before hanging up so it is already in place when the engine reports the
        // terminal state.
        Instance.Calls.hangup(call, reason);
    }

    @Override
    public void onAnswer() {
        LOG.info("Answer requested by telecom for call %d", mCallEvent.getEventId());
        Instance.Calls.answerIncoming(mCallEvent, Call.DesiredMedia.voiceOnly());
    }

    @Override
    public void onAnswer(int videoState) {
        // The video state from telecom is ignored; both onAnswer variants answer with voice only.
        onAnswer();
    }

    @Override
    public void onReject() {
        LOG.info("Reject requested by telecom for call %d", mCallEvent.getEventId());
        mLocalHangup = true;
        Instance.Calls.rejectIncomingHere(mCallEvent,
                new Call.RejectReason("Rejected in the system call UI", Call.RejectReason.Type.User));
    }

    @Override
    public void onDisconnect() {
        LOG.info("Disconnect requested by telecom for call %d", mCallEvent.getEventId());
        mLocalHangup = true;
        Instance.Calls.hangup(mCallEvent, "Disconnected in the system call UI");
    }

    @Override
    public void onAbort() {
        LOG.info("Abort requested by telecom for call %d", mCallEvent.getEventId());
        mLocalHangup = true;
        Instance.Calls.hangup(mCallEvent, "Aborted by telecom");
    }

    @Override
    public void onHold() {
        LOG.info("Hold requested by telecom for call %d", mCallEvent.getEventId());
        // Only the engine is asked here; this connection's telecom state changes in
        // applyHoldStates once the engine reports the local hold.
        setHold(true);
    }

    @Override
    public void onUnhold() {
        LOG.info("Unhold requested by telecom for call %d", mCallEvent.getEventId());
        setHold(false);
    }

    @Override
    public void onPlayDtmfTone(char c) {
        playDtmf(c);
    }

    @Override
    public void onShowIncomingCallUi() {
        // Self-managed calls: the app's own incoming call notification is the UI.
        LOG.debug("Telecom asks to show the incoming call UI for call %d", mCallEvent.getEventId());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCallAudioStateChanged(CallAudioState state) {
        LOG.debug("Audio state of call %d: %s", mCallEvent.getEventId(), state);
        // The listener is optional; without one the route change is only logged.
        if (mAudioStateListener != null) {
            mAudioStateListener.onCallAudioStateChanged(state);
        }
    }

    /**
     * Asks the engine to put the call on hold or take it off.
     */
    @JNI
    private native void setHold(boolean hold);

    /**
     * Asks the engine to send a DTMF digit in the call.
     */
    @JNI
    private native void playDtmf(char digit);

    // endregion

    // region Audio route

    /**
     * The route telecom reports, {@link AudioRoute#Unselected} before it reported one.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public AudioRoute getConnectionAudioRoute() {
        // getCallAudioState is null until telecom has reported a route; any other route value also
        // maps to Unselected.
        CallAudioState state = getCallAudioState();
        if (state == null) {
            return AudioRoute.Unselected;
        }
        switch (state.getRoute()) {
            case CallAudioState.ROUTE_EARPIECE:
                return AudioRoute.Earpiece;
            case CallAudioState.ROUTE_SPEAKER:
                return AudioRoute.Speaker;
            case CallAudioState.ROUTE_WIRED_HEADSET:
                return AudioRoute.WiredHeadset;
            case CallAudioState.ROUTE_BLUETOOTH:
                return AudioRoute.Bluetooth;
            default:
                return AudioRoute.Unselected;
        }
    }

    /**
     * Asks telecom to switch the route; {@link AudioRoute#Unselected} leaves it alone.
     */
    @SuppressWarnings("deprecation")
    public void setAudioRoute(@NonNull AudioRoute route) {
        int telecomRoute;
        // Unselected returns before logging or calling telecom; for example Speaker becomes
        // ROUTE_SPEAKER and goes to the int overload of setAudioRoute.
        switch (route) {
            case Earpiece:
                telecomRoute = CallAudioState.ROUTE_EARPIECE;
                break;
            case Speaker:
                telecomRoute = CallAudioState.ROUTE_SPEAKER;
                break;
            case WiredHeadset:
                telecomRoute = CallAudioState.ROUTE_WIRED_HEADSET;
                break;
            case Bluetooth:
                telecomRoute = CallAudioState.ROUTE_BLUETOOTH;
                break;
            default:
                return;
        }
        LOG.debug("Setting audio route of call %d to %s", mCallEvent.getEventId(), route);
        setAudioRoute(telecomRoute);
    }

    // endregion

    private boolean isOurs(@Nullable CallEvent event) {
        // Matches by event id, not by object identity, so a different CallEvent instance for the
        // same call still counts.
        return event != null && event.getEventId() == mCallEvent.getEventId();
    }
}
