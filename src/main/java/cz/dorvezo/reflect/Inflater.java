/*
 * Creates objects from class names through reflection, caching for each name the loaded class and
 * its public constructor. get checks the cache and, on a miss, create loads the class with the
 * application context's class loader and looks up its constructor, storing the result even when a
 * step failed. inflate invokes the cached constructor and, when the new object is a
 * PublicContextWrapper, attaches the given context as its base context. The cache is emptied
 * whenever the system reports low memory.
 */
package cz.dorvezo.reflect;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.sm.DefaultComponentCallbacks2;
import cz.dorvezo.lifecycle.ComponentCallbacksService;
import cz.dorvezo.startup.Embryo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class Inflater<T> implements DefaultComponentCallbacks2
{
    private static final Log LOG = new Log(Inflater.class);

    /**
     * Cache entry: cls stays null when the class could not be loaded, and constructor stays null
     * when either loading or the constructor lookup failed.
     */
    public static class Item<T>
    {
        Class<? extends T> cls;
        Constructor<? extends T> constructor;
    }

    /**
     * Keyed by class name. Failed lookups are cached as well, so a missing class is not looked up
     * again until onLowMemory clears the map.
     */
    private final Map<String, Item<T>> mCache = new HashMap<>();

    public Inflater() {
        // Registered as a weak callback, so the service does not keep this inflater alive just to
        // deliver onLowMemory.
        Embryo.getService(ComponentCallbacksService.class).addWeakCallback(this);
    }

    @Override
    public void onLowMemory() {
        mCache.clear();
    }

    public Class<? extends T> find(final String className) {
        return get(className).cls;
    }

    public T inflate(Context packageContext,
                     final String className,
                     final Object... args) {
        final Item<T> item = get(className);
        // Reached both for an unknown class and for a class without the requested public
        // constructor.
        if (item.constructor == null)
            return null;
        return construct(packageContext, item, args);
    }

    protected Item<T> get(final String className) {
        final Item<T> item = mCache.get(className);
        if (item != null)
            return item;
        final Item<T> created = create(className);
        mCache.put(className, created);
        return created;
    }

    protected Item<T> create(final String className) {
        final Item<T> item = new Item<>();
        item.cls = getClass(className);
        if (item.cls == null)
            return item;
        item.constructor = getConstructor(item.cls);
        return item;
    }

    protected Class<? extends T> getClass(final String className) {
        try {
            return (Class<? extends T>) AndroidUtil.getContext().getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            LOG.warning("No such class %s (is it public?)", className);
            return null;
        }
    }

    /**
     * Asks for the public no-argument constructor; a subclass can override this to pass parameter
     * types to loadConstructor.
     */
    protected Constructor<? extends T> getConstructor(final Class<? extends T> cls) {
        return loadConstructor(cls);
    }

    protected Constructor<? extends T> loadConstructor(final Class<? extends T> cls, final Class<?> ... types) {
        try {
            return cls.getConstructor(types);
        } catch (NoSuchMethodException e) {
            LOG.fail("Missing requested constructor for class %s (is it public?)", cls.getName());
            return null;
        }
    }

    protected T construct(Context packageContext, final Item<T> item, final Object ... args) {
        try {
            // args must match the constructor's parameter types, or IllegalArgumentException is
            // logged and null returned. An exception thrown by the constructor itself arrives
            // wrapped, and its cause is logged.
            T inflatedItem = item.constructor.newInstance(args);

            if (inflatedItem instanceof PublicContextWrapper) {
                ((PublicContextWrapper)inflatedItem).attachBaseContext(packageContext);
            }

            return inflatedItem;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            LOG.fail("Failed to construct class %s: %s: %s", item.cls.getName(), e, e.getCause());
        } catch (InvocationTargetException e) {
            LOG.fail("Failed to inflate %s: %s", item.cls.getName(), e.getCause());
        }
        return null;
    }
}
