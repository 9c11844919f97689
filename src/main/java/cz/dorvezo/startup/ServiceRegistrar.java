package cz.dorvezo.startup;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;

/**
 * Registers the application's services into a {@link ServiceBundle}. Registrars are named in the
 * application meta-data and run by {@link Embryo} once, when the process starts.
 */
public interface ServiceRegistrar {

    void registerServices(Context context, ServiceBundle serviceBundle);

    /**
     * Lazy service bindings keyed by the service type. Each factory runs at most once, on the
     * first request of its type; a later binding of the same type replaces an earlier one.
     * From Kotlin it is called as {@code serviceBundle(X::class) { factory }}.
     */
    final class ServiceBundle {

        private final Map<Class<?>, Function0<?>> mFactories = new HashMap<>();
        private final Map<Class<?>, Object> mInstances = new HashMap<>();

        public <T> void invoke(KClass<T> type, Function0<? extends T> factory) {
            bind(JvmClassMappingKt.getJavaClass(type), factory);
        }

        public synchronized <T> void bind(Class<T> type, Function0<? extends T> factory) {
            mFactories.put(type, factory);
            mInstances.remove(type);
        }

        public synchronized boolean isBound(Class<?> type) {
            return mFactories.containsKey(type);
        }

        /**
         * Returns the service bound to the type, creating it on the first request, or null when
         * nothing is bound to it.
         */
        public <T> T get(Class<T> type) {
            Function0<?> factory;
            synchronized (this) {
                Object instance = mInstances.get(type);
                if (instance != null) {
                    return type.cast(instance);
                }
                factory = mFactories.get(type);
            }
            if (factory == null) {
                return null;
            }
            // The factory runs outside the lock: it may ask for other services.
            Object created = factory.invoke();
            synchronized (this) {
                Object instance = mInstances.get(type);
                if (instance == null) {
                    mInstances.put(type, created);
                    instance = created;
                }
                return type.cast(instance);
            }
        }
    }
}
