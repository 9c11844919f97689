/*
 * Looks up Android system properties by calling the hidden SystemProperties.get through reflection
 * on every read, with no caching. Both getters share the private get, which logs any failure at
 * debug level and yields null, and they treat null and an empty string alike.
 */
package cz.dorvezo.libsoftphone.internal;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.lang.reflect.Method;

/**
 * Reads system properties ({@code android.os.SystemProperties}, hidden API) by reflection.
 * Each getter returns the default when the property is missing or cannot be read.
 */
public final class SystemPropertiesUtil {
    private static final Log LOG = new Log(SystemPropertiesUtil.class);

    private SystemPropertiesUtil() {
    }

    public static String getString(String key, String def) {
        String value = get(key);
        return (value == null || value.isEmpty()) ? def : value;
    }

    public static long getLong(String key, long def) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return def;
        }
        try {
            // Trims first, so " 42 " parses as 42; text such as "abc" gives def instead of
            // throwing.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Nullable
    @SuppressLint("PrivateApi")
    private static String get(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // A null receiver works because get is static.
            return (String) get.invoke(null, key);
        } catch (Throwable t) {
            LOG.debug("Cannot read system property %s: %s", key, t);
            return null;
        }
    }
}
