package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's call control ({@link Instance.Calls}): hangup, reject and answer move
 * the call's state in {@link Engine} at once.
 */
@Implements(Instance.Calls.class)
public class ShadowInstanceCalls {
    @Implementation
    protected static void hangup(CallEvent call, String reason) {
        if (call == null || Engine.conferenceOf(call) == null) {
            return;
        }
        final Call.State state = getState(call);
        if (state == Call.State.IncomingRinging || state == Call.State.IncomingTrying) {
            Engine.setCallState(call, Call.State.IncomingRejected);
        } else {
            Engine.setCallState(call, Call.State.Terminated);
        }
    }

    @Implementation
    protected static void rejectIncomingHere(CallEvent call, Call.RejectReason reason) {
        reject(call);
    }

    @Implementation
    protected static void rejectIncomingEverywhere(CallEvent call, Call.RejectReason reason) {
        reject(call);
    }

    private static void reject(CallEvent call) {
        if (call == null || Engine.conferenceOf(call) == null) {
            return;
        }
        final Call.State state = getState(call);
        if (state == Call.State.IncomingRinging || state == Call.State.IncomingTrying) {
            Engine.setCallState(call, Call.State.IncomingRejected);
        }
    }

    @Implementation
    protected static void answerIncoming(CallEvent call, Call.DesiredMedia media) {
        if (call == null || getState(call) != Call.State.IncomingRinging) {
            return;
        }
        Engine.setCallState(call, Call.State.IncomingAnswered);
        Engine.post(() -> Engine.setCallState(call, Call.State.Established));
    }

    @Implementation
    protected static Call.State getState(CallEvent call) {
        if (call == null) {
            return Call.State.Unknown;
        }
        final Call.State state = Engine.callStates.get(call.getEventId());
        return state != null ? state : Call.State.Unknown;
    }

    @Implementation
    protected static Call.HoldStates getHoldStates(CallEvent call) {
        final Call.HoldStates states = call == null ? null : Engine.holdStates.get(call.getEventId());
        return states != null ? states : new Call.HoldStates();
    }
}
