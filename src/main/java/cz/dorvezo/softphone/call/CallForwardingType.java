package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * When an account forwards incoming calls.
 */
public enum CallForwardingType {
    Disabled,
    /** All calls are forwarded. */
    Always,
    /** Calls are forwarded while busy. */
    Busy,
    /** Calls are forwarded when not answered. */
    NoAnswer,
    /** Calls are forwarded when the account cannot be reached. */
    NotReachable;

    /**
     * The type for a configuration value ("always", "busy", "noAnswer", "notReachable"; case is
     * ignored); anything else is {@link #Disabled}.
     */
    @NonNull
    public static CallForwardingType fromValue(@Nullable String value) {
        if (value == null)
            return Disabled;
        for (CallForwardingType type : values()) {
            if (type.name().toLowerCase(Locale.ROOT).equals(value.trim().toLowerCase(Locale.ROOT)))
                return type;
        }
        return Disabled;
    }
}
