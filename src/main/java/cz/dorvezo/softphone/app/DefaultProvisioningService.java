package cz.dorvezo.softphone.app;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.provisioning.ProvisioningService;

/**
 * Provisioning of a plain softphone, which needs no sign-in: it counts as provisioned as soon as
 * the SDK runs, and has no cloud id. Applications with a provisioning server bind their own
 * service instead.
 */
public class DefaultProvisioningService implements ProvisioningService {
    private static final Log LOG = new Log(DefaultProvisioningService.class);

    @Override
    public boolean isProvisioned() {
        return Instance.isInitialized();
    }

    @Override
    public boolean isTestProvisioning() {
        return false;
    }

    @Override
    public String getCurrentCloudId() {
        return null;
    }

    @Override
    public void onProvisioned(Xml externalProvisioning, Xml globalExternalProvisioning) {
        LOG.info("Provisioning needs no external configuration here");
    }

    @Override
    public void clearProvisioning() {
    }
}
