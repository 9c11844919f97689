package cz.dorvezo.cloudsoftphone.provisioning;

import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.provisioning.ProvisioningService;

import java.io.File;

/**
 * Provisioning of the Cloudphone: the initial downloader saves a downloaded provisioning in the
 * engine, {@link #onProvisioned} makes the engine apply it (accounts, preferences, theme) and
 * leaves the pre-provisioning context. The application counts as provisioned once the engine's
 * {@code activationCode} preference (the cloud id the provisioning was made for, with a trailing
 * '*' for test provisioning) is set.
 */
public class CloudProvisioningService implements ProvisioningService {

    private static final Log LOG = new Log(CloudProvisioningService.class);

    private final Preferences.ROKey<String> mActivationCode = new Preferences.ROKey<>("activationCode");

    private String activationCode() {
        if (!Instance.isInitialized()) {
            return null;
        }
        return mActivationCode.get();
    }

    @Override
    public boolean isProvisioned() {
        return !TextUtils.isEmpty(activationCode());
    }

    @Override
    public boolean isTestProvisioning() {
        String code = activationCode();
        return code != null && code.endsWith("*");
    }

    @Override
    public String getCurrentCloudId() {
        String code = activationCode();
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        return code.endsWith("*") ? code.substring(0, code.length() - 1) : code;
    }

    @Override
    public void onProvisioned(Xml externalProvisioning, Xml globalExternalProvisioning) {
        CloudphoneContext.setExternalProvisioning(externalProvisioning);
        CloudphoneContext.setGlobalExternalProvisioning(globalExternalProvisioning);
        CloudphoneContext context = CloudphoneContext.instance();
        context.processInitialProvisioning();
        CloudphoneContext.teardownInitialContext();

        File theme = CloudphoneContext.getDownloadedThemeZip();
        if (theme != null && theme.isFile()) {
            if (context.installTheme(theme.getName(), theme)) {
                context.applyTheme(theme.getName());
            } else {
                LOG.warning("Downloaded theme %s could not be installed", theme);
            }
        }
        LOG.info("Provisioned for %s", getCurrentCloudId());
    }

    @Override
    public void clearProvisioning() {
        CloudphoneContext.setExternalProvisioning(null);
        CloudphoneContext.setGlobalExternalProvisioning(null);
    }
}
