package cz.dorvezo.stubs.engine;

import android.content.Context;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native start and stop of the engine ({@link Instance}): keeps the context and
 * registers the accounts held in {@link Engine}, then runs the app's in-app purchase check.
 */
@Implements(Instance.class)
public class ShadowInstance {
    @Implementation
    protected static void start(Context context) {
        Engine.context = context;
        Engine.started = true;
        Engine.registerAll();
        // Once up, the engine runs the in-app purchase check (after initialize() has returned).
        ShadowStartupSoftphoneGuiContext.iabCheckResult = null;
        Engine.post(() -> {
            if (Instance.preferences instanceof SoftphoneGuiContext) {
                ((SoftphoneGuiContext) Instance.preferences).checkIab();
            }
        });
    }

    @Implementation
    protected static void stop() {
        Engine.started = false;
        Engine.registrationStates.clear();
    }
}
