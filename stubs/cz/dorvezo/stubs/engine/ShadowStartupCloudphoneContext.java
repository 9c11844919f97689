package cz.dorvezo.stubs.engine;

import java.io.File;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.stubs.provisioning.ProvisioningServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of the Cloudphone context ({@link CloudphoneContext}): the initial
 * (pre-provisioning) context, the external provisioning trees handed in after a download, and
 * applying the downloaded provisioning to the engine ({@link StartupProvisioning}), and the theme
 * archive that the last download fetched.
 */
@Implements(CloudphoneContext.class)
public class ShadowStartupCloudphoneContext extends ShadowStartupSoftphoneGuiContext {

    private static final Log LOG = new Log("ShadowStartupCloudphoneContext");

    @Implementation
    protected boolean themeAndProvCloudIdsMatch() {
        return true;
    }

    @Implementation
    protected String getThemeProvisioningUrl() {
        String url = System.getProperty(ProvisioningServer.URL_PROPERTY);
        return url == null ? "" : url + "/theme";
    }

    @Implementation
    protected static void createInitialContext() {
    }

    /**
     * Applies the provisioning the last download saved (with the external trees) to the engine.
     */
    @Implementation
    protected void processInitialProvisioning() {
        if (!StartupProvisioning.applyDownloaded()) {
            LOG.warning("No downloaded provisioning to process");
        }
    }

    @Implementation
    protected static void teardownInitialContext() {
    }

    @Implementation
    protected static File getDownloadedThemeZip() {
        return StartupProvisioning.downloadedTheme;
    }

    @Implementation
    protected boolean handleUrlCommand(String url) {
        return false;
    }

    /**
     * Applies a provisioning tree to the engine at once.
     */
    @Implementation
    protected static void createContext(Xml xml) {
        if (xml != null) {
            StartupProvisioning.apply(xml);
        }
    }

    @Implementation
    protected static void setExternalProvisioning(Xml xml) {
        StartupProvisioning.external = xml;
    }

    @Implementation
    protected static void setGlobalExternalProvisioning(Xml xml) {
        StartupProvisioning.globalExternal = xml;
    }
}
