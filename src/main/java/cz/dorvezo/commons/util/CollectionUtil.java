package cz.dorvezo.commons.util;

import androidx.annotation.Nullable;

/**
 * Small helpers for nullable values and collections.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * The first argument unless it is null, else the second.
     */
    public static <T> T coalesce(@Nullable T value, T fallback) {
        return value != null ? value : fallback;
    }
}
