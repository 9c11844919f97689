package cz.dorvezo.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Conversions between values and the strings preferences and engine data store them as.
 */
public final class Types {
    private Types() {
    }

    /**
     * "true" or "false".
     */
    @NonNull
    public static String toString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Reads a stored boolean: "true", "yes", "on" and "1" (any case) are true, "false", "no",
     * "off" and "0" false; anything else, null included, gives the default.
     */
    public static boolean toBoolean(@Nullable String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return true;
            case "false":
            case "no":
            case "off":
            case "0":
                return false;
            default:
                return defaultValue;
        }
    }
}
