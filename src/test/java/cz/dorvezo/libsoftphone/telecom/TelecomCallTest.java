/*
 * Runs calls through Robolectric's telecom shadow so the app's ConnectionService can be driven as
 * the system would drive it. Setup declares telecom and telephony features, grants the calling
 * permissions, permits outgoing calls, picks the call integration mode from the test's name and
 * then signs in. The helpers ringing and complete act in place of the system: the engine rings,
 * the test waits for telecom's incoming record, allows it, adds the connection and reports it
 * created. After each test the service is destroyed and its static state is put back to Idle, so
 * no test inherits another's telecom state.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.stubs.engine.ShadowConnectionService;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls through Android telecom with the "bestEffort" call integration (a self-managed account); tests named managed* use "managed". */
@Config(shadows = TelecomCallTest.TelecomAllowingIncomingCalls.class)
public class TelecomCallTest extends AppTestCase {

    /** Robolectric's telecom does not answer isIncomingCallPermitted (false); this device permits. */
    @Implements(TelecomManager.class)
    public static class TelecomAllowingIncomingCalls extends ShadowTelecomManager {
        @Implementation
        protected boolean isIncomingCallPermitted(PhoneAccountHandle account) {
            // Every account is permitted, whatever handle is passed, so incoming calls always
            // reach the connection step unless a test denies them.
            return true;
        }
    }

    /**
     * Set in deviceWithTelecom before each test and used by every test to read and answer
     * telecom's recorded calls.
     */
    private ShadowTelecomManager mTelecom;
    @Rule public TestName mName = new TestName();

    @Before
    public void deviceWithTelecom() throws Exception {
        // Features, permissions and the outgoing permit are all set before signIn, which comes
        // last in this setup.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELECOM, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        mTelecom = shadowOf(context.getSystemService(TelecomManager.class));
        mTelecom.setIsOutgoingCallPermitted(true);
        // For example managedConnectionsMergeIntoTheActiveConference starts with "managed" and
        // runs in "managed" mode, while audioRouteTelecomReportsReachesTheEngine runs in
        // "bestEffort".
        Engine.setPreference("callIntegrationMode", mName.getMethodName().startsWith("managed") ? "managed" : "bestEffort");
        signIn("alice@acme", "wonderland");
    }

    @After
    public void telecomUnbinds() {
        // The instance can be null when a test never got telecom to create the service, so
        // onDestroy is called only when there is one.
        if (ConnectionService.getInstance() != null)
            ConnectionService.getInstance().onDestroy();
        // sInstanceState is static and survives from one test to the next, so it is reset by
        // reflection to Idle.
        ReflectionHelpers.setStaticField(ConnectionService.class, "sInstanceState", ConnectionService.State.Idle);
    }

    /** Telecom finishes creating the connection as the system does: adds it, then reports it complete. */
    private Connection complete(android.telecom.Connection created, PhoneAccountHandle account) {
        ConnectionService service = ConnectionService.getInstance();
        // addConnection is called on the platform base class by reflection; the id is "tc" plus
        // the call event id, so an event id of 5 gives "tc5", the same form the conference test
        // uses to name connections.
        ReflectionHelpers.callInstanceMethod(android.telecom.ConnectionService.class, service, "addConnection",
                ClassParameter.from(PhoneAccountHandle.class, account), ClassParameter.from(String.class, "tc" + ((Connection) created).getCallEvent().getEventId()),
                ClassParameter.from(android.telecom.Connection.class, created));
        // The connection is added first and completion reported after it, which is the order the
        // system follows.
        service.onCreateConnectionComplete(created);
        // Runs main-looper work due within 100 ms, so anything the service posted on completion
        // has happened before the connection is returned.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return (Connection) created;
    }

    private Connection ringing(String number) throws Exception {
        // Counts the records already there, so the new call is at index before; for the second
        // call in a test, before is 1 and get(1) picks it.
        int before = mTelecom.getAllIncomingCalls().size();
        Engine.simulateIncomingCall(number);
        waitFor(() -> mTelecom.getAllIncomingCalls().size() > before);
        ShadowTelecomManager.IncomingCallRecord record = mTelecom.getAllIncomingCalls().get(before);
        // Allowing the record makes the shadow create the incoming connection, which complete then
        // adds under the record's account.
        return complete(mTelecom.allowIncomingCall(record), record.phoneAccount);
    }

    @Test
    public void managedConnectionsMergeIntoTheActiveConference() throws Exception {
        // The user enables the app's calling account in the system settings.
        ReflectionHelpers.setField(mTelecom.getAllPhoneAccounts().get(0), "mIsEnabled", true);
        // Each ringing call gets its own conference until they are merged, which the next
        // assertion checks.
        Connection first = ringing("+420777222333"), second = ringing("+420777444555");
        assertNotEquals(Instance.Calls.Conferences.get(first.getCallEvent()),
                Instance.Calls.Conferences.get(second.getCallEvent()));
        // Telecom offers the merge; the user takes it on the system's call screen.
        assertTrue(first.getConferenceables().contains(second));
        // Telecom's merge is invoked by reflection with both connections' "tc"-prefixed ids, as if
        // the user chose merge on the system call screen.
        ReflectionHelpers.callInstanceMethod(android.telecom.ConnectionService.class, ConnectionService.getInstance(),
                "conference", ClassParameter.from(String.class, "tc" + first.getCallEvent().getEventId()),
                ClassParameter.from(String.class, "tc" + second.getCallEvent().getEventId()));
        String conference = Instance.Calls.Conferences.get(first.getCallEvent());
        assertEquals(conference, Instance.Calls.Conferences.get(second.getCallEvent()));
        // The merged conference becomes the engine's active one, and the service holds exactly one
        // Conference with that id and both connections in ringing order.
        assertEquals(conference, Engine.activeConference);
        Conference[] merged = ConnectionService.getInstance().getAllConferencesArray();
        assertEquals(1, merged.length);
        assertEquals(conference, merged[0].getConferenceId());
        assertEquals(java.util.List.of(first, second), merged[0].getConnections());
        // Both calls hang up: the conference ends with the last one and the service lets them go.
        first.onDisconnect();
        second.onDisconnect();
        // The conference reaches STATE_DISCONNECTED only after the second hang-up; the service
        // then holds no connections.
        waitFor(() -> merged[0].getState() == android.telecom.Connection.STATE_DISCONNECTED);
        assertTrue(ConnectionService.getInstance().getAllConnections().isEmpty());
    }

    @Test
    public void audioRouteTelecomReportsReachesTheEngine() throws Exception {
        Connection connection = ringing("+420777222333");
        // No route is known until telecom reports one.
        assertEquals(AudioRoute.Unselected, ConnectionService.getInstance().getCurrentAudioRoute());
        // setCallAudioState is invoked by reflection with unmuted speaker as the route and
        // earpiece plus speaker as the supported mask; ROUTE_SPEAKER then shows up as
        // AudioRoute.Speaker.
        ReflectionHelpers.callInstanceMethod(android.telecom.Connection.class, connection, "setCallAudioState",
                ClassParameter.from(CallAudioState.class, new CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
                        CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER)));
        assertEquals(AudioRoute.Speaker, ConnectionService.getInstance().getCurrentAudioRoute());
    }

    @Test
    public void routedNumberIsPlacedThroughTelecomAndEnds() throws Exception {
        // The router extra is a Parcelable pair of number and dial action; VOICE_CALL asks for a
        // call rather than only filling the keypad.
        start(new Intent(context, HomeActivity.class).setAction("cz.dorvezo.softphone.ROUTER_PHONE")
                .putExtra("cz.dorvezo.softphone.ROUTER_PHONE",
                        new Parcelable[]{TelecomNumber.parse("+420777123456"), DialAction.VOICE_CALL}));
        waitFor(() -> !mTelecom.getAllOutgoingCalls().isEmpty());
        ShadowTelecomManager.OutgoingCallRecord placed = mTelecom.getOnlyOutgoingCall();
        assertEquals("+420777123456", placed.address.getSchemeSpecificPart());
        // While telecom has the outgoing call but has not yet created its connection, the service
        // reports ReportingCall.
        assertEquals(ConnectionService.State.ReportingCall, ConnectionService.getState());
        // The string "voiceCall" resolves through DialAction.from to an action inside
        // CALL_DIAL_ACTIONS.
        assertTrue(new HashSet<>(DialAction.CALL_DIAL_ACTIONS).contains(DialAction.from("voiceCall")));

        Connection connection = complete(mTelecom.allowOutgoingCall(placed), placed.phoneAccount);
        // ShadowConnectionService records the state reported on creation and the connections
        // handed over, which show that the outgoing connection was created and passed on.
        assertEquals(ConnectionService.State.CreatingOutgoingConnection, ShadowConnectionService.getReportedState());
        assertTrue(ShadowConnectionService.getHandedOverConnections().contains(connection));
        CallEvent call = connection.getCallEvent();
        waitFor(() -> connection.getState() == android.telecom.Connection.STATE_ACTIVE);

        connection.onDisconnect();
        waitFor(() -> connection.getState() == android.telecom.Connection.STATE_DISCONNECTED);
        // A hang-up from telecom ends the engine's call as Terminated.
        assertEquals(Call.State.Terminated, Instance.Calls.getState(call));
    }

    /** Answered in telecom, hung up on the app's own call screen: telecom hears of a local hang-up. */
    @Test
    public void incomingCallRingsInTelecomIsAnsweredAndHungUpLocally() throws Exception {
        CallEvent call = Engine.simulateIncomingCall("+420777222333");
        waitFor(() -> !mTelecom.getAllIncomingCalls().isEmpty());
        ShadowTelecomManager.IncomingCallRecord record = mTelecom.getOnlyIncomingCall();
        // The record's extras carry the engine's call event id under EXTRA_CALL_EVENT_ID, which
        // links telecom's call back to the engine's.
        assertEquals(call.getEventId(), record.extras.getLong(ConnectionService.EXTRA_CALL_EVENT_ID));

        Connection connection = complete(mTelecom.allowIncomingCall(record), record.phoneAccount);
        assertEquals(ConnectionService.State.CreatingIncomingConnection, ConnectionService.getState());
        assertEquals(android.telecom.Connection.STATE_RINGING, connection.getState());
        // Connections in "bestEffort" mode are self-managed, and an incoming one starts out
        // ringing.
        assertTrue(connection.isSelfManaged());

        connection.onAnswer();
        // Answering in telecom establishes the engine call first; only then does the connection
        // turn active.
        waitFor(() -> Instance.Calls.getState(call) == Call.State.Established);
        waitFor(() -> connection.getState() == android.telecom.Connection.STATE_ACTIVE);
        // Hanging up on the app's own call screen ends both sides, and telecom is given
        // DisconnectCause.LOCAL.
        start(new Intent(context, CallActivity.class)).findViewById(R.id.call_hangup).performClick();
        waitFor(() -> Instance.Calls.getState(call) == Call.State.Terminated);
        waitFor(() -> connection.getState() == android.telecom.Connection.STATE_DISCONNECTED);
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
    }

    @Test
    public void refusedConnectionRejectsTheCall() throws Exception {
        CallEvent call = Engine.simulateIncomingCall("+420777222333");
        waitFor(() -> !mTelecom.getAllIncomingCalls().isEmpty());
        // When telecom refuses the connection, the engine call is rejected, the service lands in
        // Error and telecom no longer manages the audio.
        mTelecom.denyIncomingCall(mTelecom.getOnlyIncomingCall());
        waitFor(() -> Instance.Calls.getState(call) == Call.State.IncomingRejected);
        assertEquals(ConnectionService.State.Error, ConnectionService.getState());
        assertFalse(ConnectionService.telecomShouldManageAudio());
    }

    @Test
    public void telecomThatNeverBindsTimesOutToError() throws Exception {
        Engine.simulateIncomingCall("+420777222333");
        waitFor(() -> !mTelecom.getAllIncomingCalls().isEmpty());
        // While the incoming record is pending, telecom is expected to manage audio.
        assertTrue(ConnectionService.telecomShouldManageAudio());
        // The record is never allowed or denied; within 2000 ms of main-looper time the service
        // reports Error.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(ConnectionService.State.Error, ShadowConnectionService.getReportedState());
    }
}
