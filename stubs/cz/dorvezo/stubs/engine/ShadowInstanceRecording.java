package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's call recorder state ({@link Instance.Recording}).
 */
@Implements(Instance.Recording.class)
public class ShadowInstanceRecording {
    @Implementation
    protected static boolean isRecording() {
        return Engine.recording;
    }
}
