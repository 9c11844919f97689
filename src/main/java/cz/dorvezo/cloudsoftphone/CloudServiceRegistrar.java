/*
 * Binds seven service interfaces to their Cloudphone implementations in the given bundle. Each
 * binding passes a constructor reference rather than a built object.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Context;

import cz.dorvezo.cloudsoftphone.provisioning.CloudProvisioningService;
import cz.dorvezo.cloudsoftphone.provisioning.DefaultInitialScreenService;
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.badge.DefaultBadgeService;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.DefaultCallRedirectionManager;
import cz.dorvezo.libsoftphone.dnd.DefaultDnDService;
import cz.dorvezo.libsoftphone.dnd.DnDService;
import cz.dorvezo.libsoftphone.support.service.AndroidAssetService;
import cz.dorvezo.libsoftphone.support.service.AssetService;
import cz.dorvezo.libsoftphone.tracking.LocalTrackingService;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.ServiceRegistrar;

/**
 * Registers the Cloudphone's own services. It runs after the softphone registrar, so its
 * bindings replace the generic ones where both bind a type (provisioning).
 */
public class CloudServiceRegistrar implements ServiceRegistrar {

    @Override
    public void registerServices(Context context, ServiceBundle serviceBundle) {
        // DefaultInitialScreenService builds its screen on first request and then keeps returning
        // that one object.
        serviceBundle.bind(InitialScreenService.class, DefaultInitialScreenService::new);
        // CloudProvisioningService reads the engine's activationCode preference. Until Instance is
        // initialized, isProvisioned is false and getCurrentCloudId is null.
        serviceBundle.bind(ProvisioningService.class, CloudProvisioningService::new);
        serviceBundle.bind(AssetService.class, AndroidAssetService::new);
        serviceBundle.bind(BadgeService.class, DefaultBadgeService::new);
        serviceBundle.bind(DnDService.class, DefaultDnDService::new);
        serviceBundle.bind(CallRedirectionManager.class, DefaultCallRedirectionManager::new);
        // The tracking service bound here is the local implementation.
        serviceBundle.bind(TrackingService.class, LocalTrackingService::new);
    }
}
