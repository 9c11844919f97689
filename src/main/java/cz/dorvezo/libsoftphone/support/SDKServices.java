package cz.dorvezo.libsoftphone.support;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.support.service.AndroidAssetService;
import cz.dorvezo.libsoftphone.support.service.AssetService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Registry of the services the SDK layer uses. A bound factory runs on first use, once; the SDK
 * binds its own default ({@link AssetService}), and a concrete service class nobody bound is made
 * with its no-argument constructor.
 */
public final class SDKServices {
    private static final Log LOG = new Log(SDKServices.class);

    private static final Map<Class<?>, Supplier<?>> sFactories = new HashMap<>();
    private static final Map<Class<?>, Object> sInstances = new HashMap<>();

    static {
        registerDefaults();
    }

    private SDKServices() {
    }

    private static void registerDefaults() {
        sFactories.put(AssetService.class, AndroidAssetService::new);
    }

    /**
     * The instance of the service.
     *
     * @throws IllegalStateException when the service is not bound and cannot be made
     */
    @NonNull
    public static synchronized <T> T get(@NonNull Class<T> service) {
        final Object existing = sInstances.get(service);
        if (existing != null) {
            return service.cast(existing);
        }
        final Supplier<?> factory = sFactories.get(service);
        final Object made;
        if (factory != null) {
            made = factory.get();
        } else {
            made = construct(service);
        }
        sInstances.put(service, made);
        return service.cast(made);
    }

    private static Object construct(Class<?> service) {
        if (service.isInterface() || Modifier.isAbstract(service.getModifiers())) {
            throw new IllegalStateException("Service not registered: " + service.getName());
        }
        try {
            final Constructor<?> constructor = service.getDeclaredConstructor();
            constructor.setAccessible(true);
            LOG.debug("Making service %s", service.getSimpleName());
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make service " + service.getName(), e);
        }
    }
}
