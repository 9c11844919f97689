package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Preferences;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's preference store ({@link Preferences}) over {@link Engine#prefs} and
 * {@link Engine#DEFAULTS}.
 */
@Implements(Preferences.class)
public class ShadowPreferences {
    @Implementation
    protected static String getStoredValue(String name) {
        return name == null ? null : Engine.prefs.get(name);
    }

    @Implementation
    protected static void setStoredValue(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            Engine.prefs.remove(name);
        } else {
            Engine.prefs.put(name, value);
        }
    }

    @Implementation
    protected static String getDefaultValue(String name) {
        return name == null ? null : Engine.DEFAULTS.get(name);
    }
}
