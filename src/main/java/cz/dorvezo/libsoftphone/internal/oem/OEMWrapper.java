package cz.dorvezo.libsoftphone.internal.oem;

import java.util.EnumSet;

/**
 * Manufacturer-specific facts about the device.
 */
public interface OEMWrapper {
    OEM getOem();

    DeviceModifications getDeviceModifications();

    /**
     * The call integration modes that work on this device.
     */
    EnumSet<CallIntegrationSupport> getCallIntegrationSupport();

    NeedsDelayedAudioRouteRegistration needsDelayedAudioRouteRegistration();

    SupportsMediaStoreIsPendingFlag supportsMediaStoreIsPending();

    NeedsSpecialPermissionForOverlays needsSpecialPermissionForOverlays();

    /**
     * Compares the manufacturer name, ignoring case. The argument must not be null.
     */
    boolean oemIs(String manufacturer);

    boolean oemIs(OEM oem);
}
