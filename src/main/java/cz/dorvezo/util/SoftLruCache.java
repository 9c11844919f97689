package cz.dorvezo.util;

import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most {@code maxSize} entries that drops the least recently used one when full.
 * Values are held softly, so the garbage collector may clear them under memory pressure; such an
 * entry then reads as missing.
 * <p>
 * Not synchronized: callers sharing it between threads lock on the cache.
 */
public class SoftLruCache<K, V> {
    private final int mMaxSize;
    private final LinkedHashMap<K, SoftReference<V>> mMap;

    /**
     * A cache of at most the given number of entries (at least 1).
     */
    public SoftLruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        mMaxSize = maxSize;
        mMap = new LinkedHashMap<K, SoftReference<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
                return size() > mMaxSize;
            }
        };
    }

    /**
     * The cached value, or null when absent or cleared. A hit counts as a use.
     */
    @Nullable
    public V get(K key) {
        final SoftReference<V> ref = mMap.get(key);
        if (ref == null) {
            return null;
        }
        final V value = ref.get();
        if (value == null) {
            mMap.remove(key);
        }
        return value;
    }

    /**
     * Stores a value; a null value removes the key.
     *
     * @return the previous value, if still held.
     */
    @Nullable
    public V put(K key, @Nullable V value) {
        final SoftReference<V> old = value == null ? mMap.remove(key) : mMap.put(key, new SoftReference<>(value));
        return old == null ? null : old.get();
    }
}
