package cz.dorvezo.stubs.engine;

import android.content.Context;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native start and stop of the engine ({@link Instance}): keeps the context and
 * registers the accounts held in {@link Engine}.
 */
@Implements(Instance.class)
public class ShadowInstance {
    @Implementation
    protected static void start(Context context) {
        Engine.context = context;
        Engine.started = true;
        Engine.registerAll();
    }

    @Implementation
    protected static void stop() {
        Engine.started = false;
        Engine.registrationStates.clear();
    }
}
