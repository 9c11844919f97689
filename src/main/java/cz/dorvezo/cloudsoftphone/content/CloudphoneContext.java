/*
 * Application context for the Cloudphone app, built on the softphone GUI context. It limits the
 * app to one account, declares three preference keys by name, and hands theme, provisioning,
 * URL-command and context-setup work to native methods marked @JNI. Account-based URL parameters
 * are filled from the default account's XML. The Java-side theme hooks stay thin: installing
 * extracts the archive, and reloading only reports success.
 */
package cz.dorvezo.cloudsoftphone.content;

import android.content.Intent;
import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.ThemeUtil;

import java.io.File;

/**
 * Application-specific context of the Cloudphone.
 */
public class CloudphoneContext extends SoftphoneGuiContext {

    private static final Log LOG = new Log(CloudphoneContext.class);

    /**
     * Declared as ROKey, unlike resetOnAccountsLost, which uses Key; each preference is identified
     * by the string name given here.
     */
    public final Preferences.ROKey<String> provCode = new Preferences.ROKey<>("provCode");
    public final Preferences.Key<Boolean> resetOnAccountsLost = new Preferences.Key<>("resetOnAccountsLost");
    public final Preferences.ROKey<String> privacyPolicyUrl = new Preferences.ROKey<>("privacyPolicyUrl");

    @JNI
    CloudphoneContext() {
        super();
    }

    /**
     * Looks up the shared context through the superclass, keyed by this class, and returns it
     * typed as CloudphoneContext.
     */
    public static CloudphoneContext instance() {
        return instance(CloudphoneContext.class);
    }

    /**
     * Delegates to SoftphoneGuiContext, so the answer reflects the shared context state and
     * nothing specific to this subclass.
     */
    public static boolean isInitialized() {
        return SoftphoneGuiContext.isInitialized();
    }

    @Override
    protected void overrideDefaults() {
        // Superclass defaults are applied first, so the account limit set below replaces them
        // instead of being overwritten by them.
        super.overrideDefaults();

        // Cloudphone supports a single account
        maxAccounts.overrideDefault(1);
    }

    private static final int CALL_TIMEOUT_TEST_BUILD = 1;
    private static final int CALL_TIMEOUT_TEST_CODE = 0;

    @JNI
    public native boolean themeAndProvCloudIdsMatch();
    @JNI
    public native String getThemeProvisioningUrl();

    /**
     * Used to replace the account parameters in URLs (for example: {provCode})
     * @param urlWithParams The url that needs to be changed, replacing the parameters
     * @return urlWithParams unchanged if there is no default account, or the modified URL with actual parameters
     */
    public String replaceUrlParams(String urlWithParams) {
        // The parameters are taken from the default account
        String firstAccountId = Instance.Registration.getDefaultAccountId();
        // A non-empty default id is assumed to resolve to an account; its XML then feeds the
        // superclass replaceUrlParameters, which fills the placeholders.
        return TextUtils.isEmpty(firstAccountId) ? urlWithParams : replaceUrlParameters(urlWithParams, Instance.Registration.getAccount(firstAccountId).getXml());
    }

    @JNI
    public static native void createInitialContext();
    @JNI
    public native void processInitialProvisioning();
    @JNI
    public static native void teardownInitialContext();

    @Override
    public Intent getAccountSettingsIntent(AccountXml xml) {
        // Returns null for every account instead of building an intent.
        return null;
    }

    @Override
    @JNI
    public boolean installTheme(String themeName, File extractedThemeArchive) {
        // The theme name is ignored; the result is whatever ThemeUtil.extract reports for the
        // archive.
        return ThemeUtil.extract(extractedThemeArchive);
    }

    @Override
    @JNI
    public void applyTheme(String theme) {
        super.applyTheme(theme);
    }

    @JNI
    protected boolean reloadTheme(String partialThemeFolderName) {
        // Returns true for any folder name without reading it.
        return true;
    }

    @JNI
    public static native File getDownloadedThemeZip();

    @Override
    public NativeGuiAndroidSoftphoneAppInterface createSoftphoneAppInterface() {
        // Supplies the Cloudphone-specific app interface in place of the superclass one.
        return new NativeCloudphoneGuiAndroidSoftphoneAppInterface();
    }

    @Override
    @JNI
    public native boolean handleUrlCommand(String url);

    @JNI
    public static String getLibraryVersion() {
        return "6.9.17+git.846.9966d8f";
    }

    @JNI
    public static native void createContext(Xml xml);

    @JNI
    public static native void setExternalProvisioning(Xml xml);
    @JNI
    public static native void setGlobalExternalProvisioning(Xml xml);
}
