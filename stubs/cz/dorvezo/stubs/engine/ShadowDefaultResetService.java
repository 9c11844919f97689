package cz.dorvezo.stubs.engine;

import cz.dorvezo.softphone.app.DefaultResetService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the engine's wipe behind {@link DefaultResetService} (native
 * {@code wipeEngineData}): the in-memory engine ({@link Engine}) drops its accounts, stored
 * preferences (provisioning included), events, streams, drafts and add-ons. The engine keeps
 * running.
 */
@Implements(DefaultResetService.class)
public class ShadowDefaultResetService {
    @Implementation
    protected static void wipeEngineData() {
        for (String id : Engine.accountIds()) {
            Engine.removeAccount(id);
        }
        final List<String> names;
        synchronized (Engine.prefs) {
            names = new ArrayList<>(Engine.prefs.keySet());
        }
        for (String name : names) {
            Engine.setPreference(name, null);
        }
        Engine.voicemails.clear();
        Engine.balances.clear();
        Engine.blfStates.clear();
        Engine.addons.clear();
        Engine.events.clear();
        Engine.streams.clear();
        Engine.drafts.clear();
        Engine.eventsChanged();
    }
}
