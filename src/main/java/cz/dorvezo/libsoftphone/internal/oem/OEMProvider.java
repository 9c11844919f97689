/*
 * Lazily builds one OEMWrapperImpl from the current hardware descriptor and shares it across
 * threads through double-checked locking.
 */
package cz.dorvezo.libsoftphone.internal.oem;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.internal.service.device.HardwareDeviceDescriptor;

/**
 * Gives the {@link OEMWrapper} of this device, built once from its hardware descriptor.
 */
public final class OEMProvider {
    private static volatile OEMWrapper sWrapper;

    private OEMProvider() {
    }

    @NonNull
    public static OEMWrapper get() {
        // Copying the volatile field into a local means one volatile read on the fast path;
        // volatile publishes the built wrapper to other threads.
        OEMWrapper wrapper = sWrapper;
        if (wrapper == null) {
            synchronized (OEMProvider.class) {
                wrapper = sWrapper;
                if (wrapper == null) {
                    wrapper = new OEMWrapperImpl(HardwareDeviceDescriptor.current());
                    sWrapper = wrapper;
                }
            }
        }
        return wrapper;
    }
}
