package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.network.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's network monitor ({@link Instance.Network}): the device's active network.
 */
@Implements(Instance.Network.class)
public class ShadowInstanceNetwork {
    @Implementation
    protected static Network get() {
        return Engine.currentNetwork();
    }
}
