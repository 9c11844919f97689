package cz.dorvezo.libsoftphone.dnd;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

/**
 * {@link DnDService} backed by the engine, which rejects incoming calls while it is on.
 */
public class DefaultDnDService implements DnDService {
    private static final Log LOG = new Log(DefaultDnDService.class);

    @Override
    public boolean isDnDGlobalEnabled() {
        return isDnDGlobalEnabledNative();
    }

    @Override
    public void setDnDGlobal(boolean enabled) {
        LOG.info("Global Do Not Disturb %s", enabled ? "on" : "off");
        setDnDGlobalNative(enabled);
    }

    @JNI
    private static native boolean isDnDGlobalEnabledNative();

    @JNI
    private static native void setDnDGlobalNative(boolean enabled);
}
