/*
 * Connects the softphone engine's call events with Android telecom. The static reportCall
 * announces an engine call to TelecomManager and passes the event id in the extras. Telecom then
 * binds this service and calls onCreateIncomingConnection or onCreateOutgoingConnection, which
 * find the waiting CallEvent by that id and wrap it in a Connection. A process-wide static State,
 * with a timeout runnable, tracks progress and is reported to native code through onStateChanged.
 * The static sInstance from onCreate lets native code reach the bound service. Audio state changes
 * fan out to registered callbacks, and telecom merges move both calls into a new engine
 * conference.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.app.AppOpsManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.internal.oem.CallIntegrationSupport;
import cz.dorvezo.libsoftphone.internal.oem.OEMProvider;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.libsoftphone.permission.AppOpsManagerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

/**
 * Connects calls with the telecom system. Subclasses have to be declared as a service in the manifest,
 * guarded by the {@code android.permission.BIND_TELECOM_CONNECTION_SERVICE} permission and handling the
 * {@code android.telecom.ConnectionService} action.
 */
public abstract class ConnectionService extends android.telecom.ConnectionService implements Connection.AudioStateListener {
    private static final Log LOG = TelecomLog.createLog(ConnectionService.class);

    /**
     * Transient key set by reportCall just before it announces an event; a second report of the
     * same event is refused.
     */
    public final static String TRANSIENT_CALL_ANNOUNCED = "call_announced";
    /**
     * Extras key carrying the engine event id to telecom and back; extractWaitingCall reads it
     * with -1 as the "absent" default.
     */
    public static final String EXTRA_CALL_EVENT_ID = "call_event_id";
    /**
     * Marks events that onCreateOutgoingConnection built for calls started outside the app, so
     * reportCall does not announce them back to telecom.
     */
    public static final String TRANSIENT_CALL_PLACED_FROM_OUTSIDE = "call_placed_from_outside";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the destroyed
     * service.
     */
    private static ConnectionService sInstance;
    /**
     * Milliseconds between entering ReportingCall and the timeout runnable switching the state to
     * Error, unless connection creation starts first.
     */
    private static final int sTelecomTimeout = 2000;

    /**
     * Set on the first focus gain and never cleared here; updateState reads it to skip straight
     * from a Creating state to Established.
     */
    private boolean mPreviouslyHadFocus;

    /**
     * A set, so registering the same callback twice stores it once.
     */
    private final HashSet<AudioStateCallback> mAudioStateCallbacks = new HashSet<>();

    /**
     * Call-integration lifecycle: Idle, then ReportingCall from reportCall, a Creating state from
     * onCreate*Connection, and Established on focus gain. Error follows a failed creation or the
     * timeout; onDestroy returns to Idle unless in Error.
     */
    @JNI
    public enum State {
        Idle,
        ReportingCall,
        CreatingOutgoingConnection,
        CreatingIncomingConnection,
        Established,
        Error
    }

    @JNI
    public static State getState() {
        return sInstanceState;
    }

    /**
     * Static so it outlives single service instances; native code reads it through getState.
     */
    private static State sInstanceState = State.Idle;

    /**
     * Accepts Established only from a Creating state, manages the bind timeout and notifies native
     * code after each accepted change.
     */
    private static void updateState(final State newState) {
        LOG.debug("Updating state to %s, current state: %s", newState, sInstanceState);
        // For example, a focus gain while Idle or ReportingCall is logged and dropped, leaving the
        // state unchanged.
        if (!isCreating(sInstanceState) && newState == State.Established) {
            LOG.debug("Ignoring state change to %s, current state: %s", newState, sInstanceState);
            return;
        }

        // Read before the assignment so it reflects focus obtained earlier.
        final boolean hadFocus = hasInstance() && getInstance().mPreviouslyHadFocus;
        sInstanceState = newState;
        switch (sInstanceState) {
            case ReportingCall -> {
                // Removing first keeps a repeated report from leaving two pending timeouts.
                AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
                AndroidUtil.handler.postDelayed(sTelecomTimeoutMessage, sTelecomTimeout);
            }
            // Leaving ReportingCall for connection creation cancels the timeout; Idle and Error
            // keep any pending one.
            case CreatingIncomingConnection, CreatingOutgoingConnection, Established ->
                    AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
            default -> {
            }
        }
        LOG.info("State changed to %s", sInstanceState);
        // Native code is notified even when the new state equals the old one.
        onStateChanged(newState);
        printRecordAudioAppOp();

        // We might be stuck in already having focus but not being in an established state.
        if (hadFocus && isCreating(newState)) {
            LOG.debug("ConnectionService is creating a call, but we already had focus. ");
            updateState(State.Established);
        }
    }

    /**
     * True for either of the Creating states.
     */
    private static boolean isCreating(State state) {
        return state == State.CreatingIncomingConnection || state == State.CreatingOutgoingConnection;
    }

    @JNI
    public static boolean telecomShouldManageAudio() {
        // True for ReportingCall, both Creating states and Established.
        return sInstanceState != ConnectionService.State.Idle && sInstanceState != ConnectionService.State.Error;
    }

    @Override
    public Connection onCreateIncomingConnection(@Nullable PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Requested to create incoming connection");
        ElevationStateManager.getInstance().allowBecause(ElevationStateManager.AllowlistReason.ConnectionServiceStarted);
        var extracted = extractWaitingCall(request);
        if (extracted.isEmpty()) {
            LOG.debug("No call event found to extract");
            return null;
        }

        if (hasMaximumSelfManagedConnections()) {
            LOG.debug("Self managed mode can report only 1 call at a time.");
            return null;
        }

        // Only the first connection moves the state, so a second call does not pull an established
        // one back to Creating.
        if (getConnectionCount() == 0) {
            LOG.debug("No connection exists yet");
            updateState(State.CreatingIncomingConnection);
        }

        boolean selfManaged = TelecomUtil.isSelfManaged(this, connectionManagerPhoneAccount);
        LOG.debug("Creating incoming connection, self managed: %s", selfManaged ? "yes" : "no");
        return new Connection(extracted.get(), selfManaged, this);
    }

    @Override
    public void onCreateIncomingConnectionFailed(@Nullable PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Create incoming connection failed.");
        Optional<CallEvent> extracted = extractWaitingCall(request);

        if (extracted.isPresent()) {
            LOG.debug("Rejecting incoming call");
            Call.RejectReason reason = new Call.RejectReason("ConnectionService incoming connection create failed", Call.RejectReason.Type.Network);
            Instance.Calls.rejectIncomingHere(extracted.get(), reason);
        }

        if (getConnectionCount() == 0) {
            LOG.debug("No connection exists yet, updating state to error");
            updateState(State.Error);
        }
        // Cancelled even when the state is kept because other connections exist.
        AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
    }


    @Override
    public void onCreateOutgoingConnectionFailed(@Nullable PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Create outgoing connection failed.");
        // An outgoing engine call that telecom could not host is hung up.
        extractWaitingCall(request).ifPresent(callEvent -> Instance.Calls.hangup(callEvent, "ConnectionService outgoing connection create failed"));

        if (getConnectionCount() == 0) {
            updateState(State.Error);
        }
        AndroidUtil.handler.removeCallbacks(sTelecomTimeoutMessage);
    }

    @Override
    public Connection onCreateOutgoingConnection(@Nullable PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        LOG.debug("Requested to create outgoing connection");
        ElevationStateManager.getInstance().allowBecause(ElevationStateManager.AllowlistReason.ConnectionServiceStarted);
        var extracted = extractWaitingCall(request).orElse(null);

        // Checked before a new event is built, so no engine call is posted that would then be
        // refused.
        if (hasMaximumSelfManagedConnections()) {
            LOG.debug("Self managed mode can report only 1 call at a time.");
            return null;
        }

        if (extracted == null) {
            LOG.debug("Waiting outgoing call not found.");
            if (request.getAddress() == null) {
                LOG.debug("Cannot place call to null address");
                return null;
            }
            // For "tel:123" this gives "123".
            String remoteAddress = request.getAddress().getSchemeSpecificPart();

            if (TelecomUtil.isSelfManaged(this, connectionManagerPhoneAccount)) {
                return null;
            }

            extracted = new CallEvent();
            extracted.setDirection(CallEvent.DIRECTION_OUTGOING);
            extracted.setAttribute("gui", "system");

            StreamParty streamParty = new StreamParty();
            streamParty.setCurrentTransportUri(remoteAddress);
            streamParty.match(remoteAddress);
            extracted.setStream(getEventStream(streamParty));
            extracted.addRemoteUser(streamParty.toRemoteUser());

            // reportCall sees this key and returns, so the call is not announced to telecom a
            // second time.
            extracted.transients.put(TRANSIENT_CALL_PLACED_FROM_OUTSIDE, true);

            LOG.debug("Placing new call.");
            // A nonzero result means the engine did not accept the call; no connection is created.
            int error = Instance.Events.post(extracted);
            if (error != 0) {
                LOG.debug("New call failed with code %d.", error);
                return null;
            }
        }

        if (getConnectionCount() == 0) {
            LOG.debug("No connection exists yet");
            updateState(State.CreatingOutgoingConnection);
        }

        boolean selfManaged = TelecomUtil.isSelfManaged(this, connectionManagerPhoneAccount);
        LOG.debug("Creating outgoing connection, self managed: %s", selfManaged ? "yes" : "no");
        return new Connection(extracted, selfManaged, this);
    }

    /**
     * Runs on the handler 100 ms after telecom completes the connection.
     */
    private void onConnectionCreated(Connection connection) {
        LOG.debug("Connection created");
        printRecordAudioAppOp();
        onNewConnection(connection);
    }

    private static void printRecordAudioAppOp() {
        ConnectionService connectionService = getInstance();
        if (connectionService == null) {
            LOG.debug("Context is null, cannot check app op");
            return;
        }
        AppOpsManagerUtil.OpMode opMode = AppOpsManagerUtil.checkOpNoThrow(connectionService, AppOpsManager.OPSTR_RECORD_AUDIO);
        LOG.debug("AppOp RECORD_AUDIO=%s", opMode);
    }

    @Override
    public void onConnectionServiceFocusGained() {
        super.onConnectionServiceFocusGained();
        LOG.debug("ConnectionService gained focus, previously had focus: %s", mPreviouslyHadFocus ? "yes" : "no");
        mPreviouslyHadFocus = true;
        if (hasAnyConnection()) {
            LOG.debug("ConnectionService has connections, updating state to established");
            updateState(State.Established);
        }
    }

    @Override
    public void onConnectionServiceFocusLost() {
        super.onConnectionServiceFocusLost();
        LOG.info("ConnectionService lost focus, previously had focus: %s", mPreviouslyHadFocus ? "yes" : "no");
    }

    /**
     * With the legacy preference every call goes to the shared call-history stream; otherwise to a
     * stream chosen for the party, created if needed.
     */
    public EventStream getEventStream(StreamParty streamParty) {
        if (Instance.preferences.useLegacyStream.get()) {
            return EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        } else {
            return EventStream.getSingle(streamParty, true);
        }
    }

    @Override
    public void onCreate() {
        LOG.info("ConnectionService created");
        // Published for static callers and native code.
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        LOG.info("ConnectionService destroyed");
        super.onDestroy();
        // A newer instance may already have replaced sInstance; only the current one clears it.
        // Error is kept rather than reset so native code still sees the failure.
        if (sInstance == this) {
            sInstance = null;
            if (sInstanceState != State.Error) {
                updateState(State.Idle);
            }
        }
    }

    /**
     * Posted by updateState on entering ReportingCall.
     */
    private static final Runnable sTelecomTimeoutMessage = () -> {
        LOG.warning("Telecom subsystem did not bind in time.");
        updateState(State.Error);
    };

    @Nullable
    @JNI
    public static ConnectionService getInstance() {
        return sInstance;
    }

    @JNI
    public static boolean hasInstance() {
        LOG.debug("hasInstance: %s", sInstance != null);
        return sInstance != null;
    }

    @Override
    public void onConference(android.telecom.Connection connection1, android.telecom.Connection connection2) {
        CallEvent callEvent1 = ((Connection) connection1).getCallEvent();
        CallEvent callEvent2 = ((Connection) connection2).getCallEvent();

        String conference1 = Instance.Calls.Conferences.get(callEvent1);
        String conference2 = Instance.Calls.Conferences.get(callEvent2);

        if (conference1.equals(conference2)) {
            return;
        }

        String newConference = Instance.Calls.Conferences.generate("newConf");
        TelecomUtil.moveCalls(conference1, newConference);
        TelecomUtil.moveCalls(conference2, newConference);

        Instance.Calls.Conferences.setActive(newConference);

        // Telecom shows the merged calls as the engine's one conference.
        Conference conference = new Conference(TelecomUtil.createPhoneAccountHandle(this,
                ((Connection) connection1).isSelfManaged()), newConference);
        conference.addConnection(connection1);
        conference.addConnection(connection2);
        addConference(conference);
    }

    /**
     * Lets telecom offer the merge of any two calls ({@link #onConference}): each connection names
     * the others as conferenceable.
     */
    private void updateConferenceableConnections() {
        // With connections A, B and C, A gets [B, C], B gets [A, C] and C gets [A, B].
        for (android.telecom.Connection connection : getAllConnections()) {
            // A fresh copy each pass, since remove changes the list.
            List<android.telecom.Connection> others = new ArrayList<>(getAllConnections());
            others.remove(connection);
            connection.setConferenceableConnections(others);
        }
    }

    @JNI
    public AudioRoute getCurrentAudioRoute() {
        Connection[] connections = getAllConnectionsArray();
        if (connections.length == 0) {
            return AudioRoute.Unselected;
        } else {
            return connections[0].getConnectionAudioRoute();
        }
    }

    /**
     * Null when no connection exists; otherwise the first connection's state.
     */
    public CallAudioState getCallAudioState() {
        Connection[] connections = getAllConnectionsArray();
        if (connections.length == 0) {
            return null;
        } else {
            return connections[0].getCallAudioState();
        }
    }

    /**
     * Applies the route only to the first connection and warns when there are more.
     */
    public void setRoute(AudioRoute route) {
        Connection[] connections = getAllConnectionsArray();
        if (connections.length == 0) {
            LOG.warning("No connection available, cannot set audio route!");
            return;
        }
        if (connections.length > 1) {
            LOG.warning("More than one connection available, setting audio route for the first one only!");
        }

        connections[0].setAudioRoute(route);
    }

    @JNI
    public Connection[] getAllConnectionsArray() {
        // Goes through the static instance, so the result is empty once the service is gone.
        ConnectionService service = getInstance();
        if (service == null) {
            return new Connection[0];
        }

        Collection<android.telecom.Connection> connections = service.getAllConnections();
        // The array element type requires each telecom connection here to be this package's
        // Connection.
        return connections.toArray(new Connection[0]);
    }

    @Nullable
    @JNI
    public Connection connectionForCall(CallEvent event) {
        long id = event.getEventId();

        for (android.telecom.Connection connection : getAllConnections()) {
            Connection adapter = (Connection) connection;
            if (adapter.getCallEvent().getEventId() == id) {
                return adapter;
            }
        }
        return null;
    }

    @JNI
    public int getConnectionCount() {
        return getAllConnections().size();
    }

    @Override
    public void onCreateConnectionComplete(android.telecom.Connection connection) {
        if (connection instanceof Connection adapter) {
            updateConferenceableConnections();
            // Hand the connection over to native code with a short delay.
            AndroidUtil.handler.postDelayed(() -> onConnectionCreated(adapter), 100L);
        } else {
            // This should never happen.
            LOG.fail("Connection is not an instance of Connection!");
        }
    }

    @JNI
    private native void onNewConnection(Connection connection);

    @JNI
    private native static void onStateChanged(State newState);

    public boolean hasAnyConnection() {
        return getConnectionCount() > 0;
    }

    /**
     * Best-effort mode allows a single connection; true when that mode is set and one already
     * exists.
     */
    public boolean hasMaximumSelfManagedConnections() {
        return "bestEffort".equals(Instance.preferences.callIntegrationMode.get()) && hasAnyConnection();
    }

    @JNI
    public Conference[] getAllConferencesArray() {
        // Empty when no service instance is published.
        if (getInstance() == null) {
            return new Conference[0];
        }
        Collection<android.telecom.Conference> conferences = getAllConferences();
        return conferences.toArray(new Conference[conferences.size()]);
    }

    /**
     * Needs OEM support for best-effort or system-managed integration and an integration mode that
     * still has room for a call.
     */
    public static boolean shouldReportCall() {
        return CallIntegrationSupport.isBestEffortOrSystemManagedSupported(OEMProvider.get().getCallIntegrationSupport()) && canReportCall(Instance.preferences.callIntegrationMode.get());
    }

    /**
     * In best-effort mode with a live service, any connection blocks a new report. Without a
     * service, any state other than Idle counts as pending, for example ReportingCall before
     * telecom binds. Other modes always allow reporting.
     */
    private static boolean canReportCall(String integrationMode) {
        return switch (integrationMode) {
            case "bestEffort" -> {
                boolean hasPendingCalls;
                ConnectionService service = getInstance();
                if (service != null) {
                    hasPendingCalls = service.hasMaximumSelfManagedConnections();
                } else {
                    hasPendingCalls = getState() != State.Idle;
                }

                if (hasPendingCalls) {
                    LOG.debug("Self managed mode can report only 1 call at a time.");
                }
                yield !hasPendingCalls;
            }
            default -> true;
        };
    }

    /**
     * Announces the call to the {@link android.telecom.TelecomManager}, unless it is an emergency call,
     * it was created by this service or it has already been announced.
     */
    @JNI
    public static void reportCall(final CallEvent event) {
        LOG.info("Asked to report call %s", event.getEventId());
        if (!TelecomUtil.getTelephonyService().isAvailable()) {
            LOG.debug("Can't report call without telecom service.");
            return;
        }

        Uri uri = TelecomUtil.getCompatibleRemoteUserUri(event.getRemoteUser());

        if (uri == null) {
            return;
        }
        ElevationStateManager.getInstance().start("connection-service-report-call");
        if (TelecomUtil.isEmergencyNumber(uri)) {
            LOG.warning("Emergency call detected, abort call reporting to telecom subsystem.");
            return;
        }
        if (!shouldReportCall()) {
            return;
        }
        if (event.transients.containsKey(TRANSIENT_CALL_PLACED_FROM_OUTSIDE)) {
            LOG.debug("Event created from ConnectionService, no need to announce it.");
            return;
        }

        if (event.transients.containsKey(TRANSIENT_CALL_ANNOUNCED)) {
            LOG.fail("Event already announced!");
            return;
        }

        Context context = AndroidUtil.getContext();
        Optional<PhoneAccountHandle> phoneAccountHandleOptional = TelecomUtil.findApplicablePhoneAccountHandle(context).map(TelecomUtil.PhoneAccountHandleInfo::getPhoneAccountHandle);

        if (phoneAccountHandleOptional.isEmpty()) {
            LOG.debug("Can't announce call, AccountHandle for integration mode %s not found!", Instance.preferences.callIntegrationMode.get());
            return;
        }

        // Placing permission is needed in both directions; incoming calls also need permission to
        // add calls for the handle.
        if ((event.getDirection() == CallEvent.DIRECTION_INCOMING && !TelecomUtil.canAddIncomingCallWithHandle(context, phoneAccountHandleOptional.get())) || !TelecomUtil.canPlaceCallWithHandle(context, phoneAccountHandleOptional.get())) {
            LOG.debug("Can't announce call without required permissions.");
            return;
        }

        SystemFeature.Telecom telecomService = TelecomUtil.getTelecomService();
        if (!telecomService.isAvailable()) {
            LOG.debug("Can't announce call without telecom service.");
            return;
        }

        // Saved before the telecom request so the mark is kept with the event.
        event.transients.put(TRANSIENT_CALL_ANNOUNCED, true);
        event.save();

        Bundle extras = new Bundle();
        LOG.debug("Reporting call.");
        // Only from Idle, so reporting during an established call neither restarts the timeout nor
        // moves the state back.
        if (sInstanceState == State.Idle) {
            updateState(State.ReportingCall);
        }
        if (event.getDirection() == CallEvent.DIRECTION_INCOMING) {
            extras.putLong(EXTRA_CALL_EVENT_ID, event.getEventId());
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, uri);
            telecomService.require().addNewIncomingCall(phoneAccountHandleOptional.get(), extras);
        } else {
            Bundle callEventIdExtras = new Bundle();
            callEventIdExtras.putLong(EXTRA_CALL_EVENT_ID, event.getEventId());
            // Telecom delivers EXTRA_OUTGOING_CALL_EXTRAS as the ConnectionRequest extras, where
            // extractWaitingCall reads the event id.
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callEventIdExtras);
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleOptional.get());
            telecomService.require().placeCall(uri, extras);
        }
    }

    /**
     * Without extras or an event id it returns empty at once. With an id, it tries the call with
     * that id, then any call still trying or ringing, then the current incoming call event.
     */
    private Optional<CallEvent> extractWaitingCall(ConnectionRequest request) {
        if (request.getExtras() == null) {
            return Optional.empty();
        }

        long eventId = request.getExtras().getLong(EXTRA_CALL_EVENT_ID, -1L);
        if (eventId == -1) {
            return Optional.empty();
        }
        Optional<CallEvent> extracted = extractWaitingCall(eventId);
        if (extracted.isPresent()) {
            LOG.debug("CallEvent found by id.");
            return extracted;
        }
        Optional<CallEvent> randomEvent = extractSomeWaitingCall();
        if (randomEvent.isPresent()) {
            LOG.debug("CallEvent found by random change.");
            return randomEvent;
        }
        return Optional.ofNullable(AndroidUtil.getCurrentIncomingCallEvent());
    }

    public static Optional<CallEvent> extractWaitingCall(long eventId) {
        // Searches calls held in engine conferences for a matching event id.
        return InstanceExt.Calls.Conferences.filterCall(c -> c.getEventId() == eventId);
    }

    public static Optional<CallEvent> extractSomeWaitingCall() {
        // Any call still in an outgoing or incoming trying or ringing state qualifies.
        return InstanceExt.Calls.Conferences.filterCallByState(EnumSet.of(Call.State.Trying, Call.State.Ringing, Call.State.IncomingTrying, Call.State.IncomingRinging));
    }

    public interface AudioStateCallback {
        void onCallAudioStateChanged(CallAudioState state);
    }

    public void registerAudioStateCallback(AudioStateCallback audioStateListener) {
        LOG.info("Registering audio state callback " + audioStateListener);
        mAudioStateCallbacks.add(audioStateListener);
    }

    public void unregisterAudioStateCallback(AudioStateCallback audioStateListener) {
        LOG.info("Unregistering audio state callback " + audioStateListener);
        mAudioStateCallbacks.remove(audioStateListener);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        printRecordAudioAppOp();
        if (mAudioStateCallbacks.isEmpty()) {
            LOG.warning("No audio state callbacks registered!");
            return;
        }

        for (AudioStateCallback callback : mAudioStateCallbacks) {
            callback.onCallAudioStateChanged(state);
        }
    }
}
