package cz.dorvezo.app;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.startup.Embryo;

/**
 * Registers activities and fragments that implement any {@link Listeners} interface with the
 * {@link SDKListenersService}.
 */
final class SdkListeners {

    private SdkListeners() {
    }

    static boolean implementsListener(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                if (isListener(iface)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isListener(Class<?> iface) {
        if (iface.getEnclosingClass() == Listeners.class) {
            return true;
        }
        for (Class<?> parent : iface.getInterfaces()) {
            if (isListener(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the object when it implements a listener; returns the handle to dispose, or null.
     */
    static Disposable register(Object object) {
        if (!implementsListener(object.getClass()) || !Embryo.hasService(SDKListenersService.class)) {
            return null;
        }
        return Embryo.getService(SDKListenersService.class).register(object);
    }
}
