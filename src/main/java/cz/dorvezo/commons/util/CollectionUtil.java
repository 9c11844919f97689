package cz.dorvezo.commons.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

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

    /**
     * The first non-null argument, or null when all are null.
     */
    @SafeVarargs
    @Nullable
    public static <T> T coalesce(T... values) {
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(@Nullable Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> boolean isEmpty(@Nullable T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * The list, or an empty list for null.
     */
    @NonNull
    public static <T> List<T> emptyIfNull(@Nullable List<T> list) {
        return list != null ? list : Collections.emptyList();
    }

    /**
     * The first element matching the predicate, or null.
     */
    @Nullable
    public static <T> T find(@Nullable Iterable<T> items, @NonNull Predicate<? super T> predicate) {
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A new list of the elements matching the predicate.
     */
    @NonNull
    public static <T> List<T> filter(@Nullable Iterable<T> items, @NonNull Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * True when the array holds an element equal to the value.
     */
    public static <T> boolean contains(@Nullable T[] array, @Nullable T value) {
        if (array != null) {
            for (T item : array) {
                if (Objects.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
