// Stand-in for the native engine's side of cz.dorvezo.libsoftphone.telecom.Connection (setHold,
// playDtmf). The engine would re-INVITE the call on hold / off hold and send the DTMF digit in the
// media; the stand-in changes the call's hold state in Engine at once and reports it like the
// engine does, and only logs a digit.
package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.Connection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Connection.class)
public class ShadowConnection extends org.robolectric.shadows.ShadowConnection {
    private static final Log LOG = new Log("EngineStandIn.Connection");

    @RealObject
    private Connection mRealConnection;

    @Implementation
    protected void setHold(boolean hold) {
        final CallEvent call = mRealConnection.getCallEvent();
        final Call.HoldStates states = new Call.HoldStates();
        final Call.HoldStates before = Engine.holdStates.get(call.getEventId());
        states.local = hold ? Call.HoldState.Held : Call.HoldState.Active;
        states.remote = before != null && before.remote != null ? before.remote : Call.HoldState.Active;
        Engine.holdStates.put(call.getEventId(), states);
        LOG.info("Call %d %s", call.getEventId(), hold ? "held" : "resumed");
        Listeners.dispatch(Listeners.OnCallHoldStateChanged.class, l -> l.onCallHoldStateChanged(call, states));
    }

    @Implementation
    protected void playDtmf(char digit) {
        LOG.info("DTMF %s in call %d", digit, mRealConnection.getCallEvent().getEventId());
    }
}
