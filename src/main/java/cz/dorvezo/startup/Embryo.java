package cz.dorvezo.startup;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * The application's process state: the application object, the services and the startup handler.
 * The Application class calls {@link #init} first thing; everything else reaches the services
 * through {@link #getService}.
 */
public final class Embryo {

    private static final Log LOG = new Log(Embryo.class);

    /**
     * Application meta-data: comma-separated class names of the {@link ServiceRegistrar}s to run.
     */
    public static final String META_SERVICE_REGISTRARS = "cz.dorvezo.startup.ServiceRegistrar";

    private static Application sApplication;
    private static StartupHandler sStartupHandler;
    private static ServiceRegistrar.ServiceBundle sServices = new ServiceRegistrar.ServiceBundle();

    private Embryo() {
    }

    /**
     * Boots the process: keeps the application, registers the services of the registrars named in
     * the meta-data and installs the startup handler. Calling it again for the same application
     * does nothing.
     */
    public static synchronized void init(Application application) {
        if (sApplication == application && sStartupHandler != null) {
            return;
        }
        sApplication = application;
        // Until an activity comes to the front, the application is the context.
        AndroidUtil.setContext(application);
        MetaDataHolder metaDataHolder = new MetaDataHolder(application);
        if (sStartupHandler != null) {
            application.unregisterActivityLifecycleCallbacks(sStartupHandler);
        }
        sStartupHandler = new StartupHandler(metaDataHolder);
        application.registerActivityLifecycleCallbacks(sStartupHandler);

        sServices = new ServiceRegistrar.ServiceBundle();
        for (String name : registrarNames(metaDataHolder.getApplicationMetaData())) {
            ServiceRegistrar registrar = createRegistrar(name);
            if (registrar != null) {
                registrar.registerServices(application, sServices);
            }
        }
    }

    private static List<String> registrarNames(Bundle metaData) {
        List<String> names = new ArrayList<>();
        String declared = metaData.getString(META_SERVICE_REGISTRARS);
        if (!TextUtils.isEmpty(declared)) {
            for (String name : declared.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private static ServiceRegistrar createRegistrar(String className) {
        try {
            return (ServiceRegistrar) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOG.error("Cannot create service registrar %s: %s", className, e);
            return null;
        }
    }

    public static Application getApplicationCtx() {
        return sApplication;
    }

    public static StartupHandler getStartupHandler() {
        return sStartupHandler;
    }

    /**
     * The service bound to the type, or null when no registrar binds it.
     */
    public static <T> T getService(Class<T> type) {
        T service = sServices.get(type);
        if (service == null) {
            LOG.warning("No service bound to %s", type.getName());
        }
        return service;
    }

    /**
     * True when a registrar bound the type.
     */
    public static boolean hasService(Class<?> type) {
        return sServices.isBound(type);
    }
}
