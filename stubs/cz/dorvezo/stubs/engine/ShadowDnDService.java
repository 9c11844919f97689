// Stand-in for the native engine's global Do Not Disturb behind
// cz.dorvezo.libsoftphone.dnd.DefaultDnDService (isDnDGlobalEnabledNative, setDnDGlobalNative).
// The engine keeps the switch and rejects incoming calls while it is on; the stand-in keeps the
// switch in memory, and Engine.simulateIncomingCall turns calls away while it is on.
package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.dnd.DefaultDnDService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultDnDService.class)
public class ShadowDnDService {
    private static final Log LOG = new Log("EngineStandIn.DnD");
    private static volatile boolean sEnabled;

    @Implementation
    protected static boolean isDnDGlobalEnabledNative() {
        return sEnabled;
    }

    @Implementation
    protected static void setDnDGlobalNative(boolean enabled) {
        sEnabled = enabled;
        LOG.info("Global DnD %s", enabled ? "on" : "off");
    }

    /** True while the stand-in engine rejects incoming calls for DnD. */
    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void reset() {
        sEnabled = false;
    }
}
