/*
 * Binds three service types to factories in the given bundle, one per type; the factory for the
 * component-callbacks service also registers the new service with the application.
 */
package cz.dorvezo.app;

import android.content.Context;

import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.content.CallActionSheetService;
import cz.dorvezo.lifecycle.ComponentCallbacksService;
import cz.dorvezo.startup.ServiceRegistrar;

/**
 * Registers the services every GUI application has. Application types extend it and call
 * {@code super.registerServices} first.
 */
public class GuiServiceRegistrar implements ServiceRegistrar {

    @Override
    public void registerServices(Context context, ServiceBundle serviceBundle) {
        // The factory captures the application context rather than the passed one, so registration
        // ties the service to the application and not to the context supplied.
        final Context application = context.getApplicationContext();
        serviceBundle.bind(ComponentCallbacksService.class, () -> {
            ComponentCallbacksService service = new ComponentCallbacksService();
            application.registerComponentCallbacks(service);
            return service;
        });
        serviceBundle.bind(UrlCommandService.class, UrlCommandService::new);
        serviceBundle.bind(CallActionSheetService.class, CallActionSheetService::new);
    }
}
