package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the engine's conference list ({@link Instance.Calls.Conferences}) over
 * {@link Engine#conferences}.
 */
@Implements(Instance.Calls.Conferences.class)
public class ShadowInstanceConferences {
    @Implementation
    protected static String[] list() {
        synchronized (Engine.conferences) {
            return Engine.conferences.keySet().toArray(new String[0]);
        }
    }

    @Implementation
    protected static CallEvent[] getCalls(String conferenceId) {
        final List<CallEvent> calls = conferenceId == null ? null : Engine.conferences.get(conferenceId);
        if (calls == null) {
            return new CallEvent[0];
        }
        synchronized (calls) {
            return calls.toArray(new CallEvent[0]);
        }
    }

    @Implementation
    protected static String get(CallEvent call) {
        final String conference = call == null ? null : Engine.conferenceOf(call);
        return conference != null ? conference : "";
    }

    @Implementation
    protected static String generate(String prefix) {
        return Engine.newIdText(prefix != null ? prefix : "conf");
    }

    /**
     * Makes the conference the active one; a generated id not in use yet becomes a new empty
     * conference that calls can be moved into.
     */
    @Implementation
    protected static void setActive(String conferenceId) {
        if (conferenceId == null) {
            return;
        }
        Engine.conferences.computeIfAbsent(conferenceId, id -> Collections.synchronizedList(new ArrayList<>()));
        Engine.activeConference = conferenceId;
        Engine.onMain(() -> Listeners.dispatch(Listeners.OnCallRepositoryChanged.class,
                Listeners.OnCallRepositoryChanged::onCallRepositoryChanged));
    }
}
