package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's add-on switches ({@link Instance.Settings}) over {@link Engine#addons}.
 */
@Implements(Instance.Settings.class)
public class ShadowInstanceSettings {
    @Implementation
    protected static boolean isAddonEnabled(String addonId) {
        return addonId != null && Boolean.TRUE.equals(Engine.addons.get(addonId));
    }

    @Implementation
    protected static void setAddonEnabled(String addonId, boolean enabled) {
        if (addonId != null) {
            Engine.addons.put(addonId, enabled);
        }
    }
}
