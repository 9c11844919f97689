package cz.dorvezo.libsoftphone.internal.oem;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Call integration modes a device can use. The settings value {@code callIntegrationMode} names
 * them as "off", "bestEffort" (self-managed phone account) and "managed" (system-managed phone
 * account).
 */
public enum CallIntegrationSupport {
    Off("off"),
    BestEffort("bestEffort"),
    SystemManaged("managed");

    /** Every mode works. */
    public static final EnumSet<CallIntegrationSupport> all = EnumSet.allOf(CallIntegrationSupport.class);
    /** Only "off": the device breaks calls reported to telecom. */
    public static final EnumSet<CallIntegrationSupport> off = EnumSet.of(Off);
    /** "off" and the self-managed "bestEffort" mode. */
    public static final EnumSet<CallIntegrationSupport> bestEffort = EnumSet.of(Off, BestEffort);

    private final String mMode;

    CallIntegrationSupport(String mode) {
        mMode = mode;
    }

    /**
     * The mode for a settings string, or null for an unknown one.
     */
    @Nullable
    public static CallIntegrationSupport fromMode(@Nullable String mode) {
        for (CallIntegrationSupport support : values()) {
            if (support.mMode.equals(mode)) {
                return support;
            }
        }
        return null;
    }

    /**
     * True when the settings string names a mode of the set. Unknown strings are unsupported.
     */
    public static boolean isStringModeSupported(@Nullable Set<CallIntegrationSupport> supported, @Nullable String mode) {
        CallIntegrationSupport support = fromMode(mode);
        return support != null && nonNull(supported).contains(support);
    }

    public static boolean isBestEffortSupported(@Nullable Set<CallIntegrationSupport> supported) {
        return nonNull(supported).contains(BestEffort);
    }

    public static boolean isSystemManagedSupported(@Nullable Set<CallIntegrationSupport> supported) {
        return nonNull(supported).contains(SystemManaged);
    }

    /**
     * True when calls may be reported to telecom in some mode.
     */
    public static boolean isBestEffortOrSystemManagedSupported(@Nullable Set<CallIntegrationSupport> supported) {
        return isBestEffortSupported(supported) || isSystemManagedSupported(supported);
    }

    private static Set<CallIntegrationSupport> nonNull(@Nullable Set<CallIntegrationSupport> supported) {
        return supported != null ? supported : Collections.emptySet();
    }
}
