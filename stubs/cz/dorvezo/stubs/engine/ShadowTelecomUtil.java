// Stand-in for the native engine's side of cz.dorvezo.libsoftphone.telecom.TelecomUtil
// (moveCall). The engine merges the call's media into the target conference; the stand-in moves
// the call between the conference lists kept in Engine and reports the change like the engine.
package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Implements(TelecomUtil.class)
public class ShadowTelecomUtil {
    private static final Log LOG = new Log("EngineStandIn.TelecomUtil");

    @Implementation
    protected static void moveCall(CallEvent call, String conferenceId) {
        if (call == null || conferenceId == null) {
            return;
        }
        String from = null;
        synchronized (Engine.conferences) {
            final Iterator<Map.Entry<String, List<CallEvent>>> entries = Engine.conferences.entrySet().iterator();
            while (entries.hasNext()) {
                final Map.Entry<String, List<CallEvent>> entry = entries.next();
                if (entry.getValue().removeIf(c -> c.getEventId() == call.getEventId())) {
                    from = entry.getKey();
                    if (entry.getValue().isEmpty() && !entry.getKey().equals(conferenceId)) {
                        entries.remove();
                    }
                }
            }
            Engine.conferences.computeIfAbsent(conferenceId,
                    id -> Collections.synchronizedList(new ArrayList<>())).add(call);
            if (from != null && from.equals(Engine.activeConference) && !Engine.conferences.containsKey(from)) {
                Engine.activeConference = conferenceId;
            }
        }
        LOG.info("Call %d moved from %s to %s", call.getEventId(), from, conferenceId);
        Listeners.dispatch(Listeners.OnCallRepositoryChanged.class,
                Listeners.OnCallRepositoryChanged::onCallRepositoryChanged);
    }
}
