/*
 * The GUI's settings object, built on Preferences, and the process-wide context reached through
 * Instance.preferences. It declares typed keys by their storage names, declares native methods
 * bound over JNI, and adds Java helpers for accounts, add-ons and URL templates. instance() and
 * instance(Class) throw IllegalStateException before Instance is initialized, while peekInstance
 * returns null in that case. onInitialized runs ensureICMInValidState, which moves the global and
 * per-account incoming call mode away from "push" when Google Play services are missing.
 * Subclasses supply the native-facing app interfaces through the abstract factory methods.
 */
package cz.dorvezo.content;

import android.content.Context;

import androidx.annotation.CallSuper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.forms.activity.AccountActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.GoogleApiUtilKt;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Master preferences for the GUI app
 */
public abstract class GuiContext extends Preferences {
    /**
     * Used by ensureICMInValidState to log each incoming call mode change.
     */
    private static final Log LOG = new Log(GuiContext.class);

    /**
     * Marked for JNI and empty; every key is set up by its field initializer.
     */
    @JNI
    public GuiContext() {
    }

    /* Static keys */
    public final Key<String> campaignTrackingUrl = new Key<>("campaignTrackingUrl");
    public final Key<String> defaultUriDialAction = new Key<>("defaultUriDialAction");
    public final Key<Boolean> showDorvezo = new Key<>("showDorvezo");
    public final Key<Integer> maxAccounts = new Key<>("maxAccounts");
    public final ROKey<Boolean> showDialerCallButtonAnimation = new ROKey<>("showDialerCallButtonAnimation");
    /**
     * There are three gesture keys (tap, double tap, long press), each in a plain set and a
     * gsm-prefixed set.
     */
    public final Key<DialAction> dialActionOnTap = new Key<>("dialActionOnTap");
    public final Key<DialAction> dialActionOnDoubleTap = new Key<>("dialActionOnDoubleTap");
    public final Key<DialAction> dialActionOnLongPress = new Key<>("dialActionOnLongPress");
    public final Key<DialAction> gsmDialActionOnTap = new Key<>("gsmDialActionOnTap");
    public final Key<DialAction> gsmDialActionOnDoubleTap = new Key<>("gsmDialActionOnDoubleTap");
    public final Key<DialAction> gsmDialActionOnLongPress = new Key<>("gsmDialActionOnLongPress");
    public final Key<Boolean> incomingEventsUpdateStreamParty = new Key<>("incomingEventsUpdateStreamParty");
    public final Key<String> iddPrefix = new Key<>("iddPrefix");
    public final Key<String> contactDisplayOrder = new Key<>("contactDisplayOrder");
    public final Key<Boolean> eulaAgreed = new Key<>("eulaAgreed");
    public final Key<String> eulaUrl = new Key<>("eulaUrl");
    public final Key<String> selectedContactSource = new Key<>("selectedContactSource");
    public final Key<String> selectedContactFilter = new Key<>("selectedContactFilter");
    public final Key<Boolean> showContactsWithoutNumber = new Key<>("showContactsWithoutNumber");
    public final Key<Boolean> showContactsPhotoList = new Key<>("showContactsPhotoList");
    public final Key<String> tabOrder = new Key<>("tabOrder");
    public final Key<Boolean> musicOnHoldEnabled = new Key<>("musicOnHoldEnabled");
    /**
     * The stored name can differ from the field name. This key is stored as "mohFile", while
     * musicOnHold below is stored as "mohTone".
     */
    public final Key<File> legacyMusicOnHold = new Key<>("mohFile");
    public final Key<String> musicOnHold = new Key<>("mohTone");
    public final Key<Boolean> showGsmButton = new Key<>("showGSMButton");
    public final Key<Boolean> swipeBetweenTabs = new Key<>("swipeBetweenTabs");
    public final Key<Boolean> confirmExit = new Key<>("confirmExit");
    public final Key<Boolean> webCallbackAutoAnswer = new Key<>("webCallbackAutoAnswer");
    /**
     * Talk time is kept in whole seconds as an Integer, as total, previous month and this month,
     * matching the three call count keys.
     */
    public final Key<Integer> totalTalkTimeInSeconds = new Key<>("totalTalkTimeInSeconds");
    public final Key<Integer> prevMonthTalkTimeInSeconds = new Key<>("prevMonthTalkTimeInSeconds");
    public final Key<Integer> thisMonthTalkTimeInSeconds = new Key<>("thisMonthTalkTimeInSeconds");
    public final Key<Integer> totalCallCount = new Key<>("totalCallCount");
    public final Key<Integer> prevMonthCallCount = new Key<>("prevMonthCallCount");
    public final Key<Integer> thisMonthCallCount = new Key<>("thisMonthCallCount");
    public final Key<String> ringTone = new Key<>("ringTone");
    public final Key<String> notificationTone = new Key<>("notificationTone");
    public final Key<File> gsmInterruptionMessage = new Key<>("gsmInterruptionMsg");
    public final Key<String> gsmInterruptionEvent = new Key<>("gsmInterruptionEvent");
    public final Key<String> lastEmailAddress = new Key<>("lastEmailAddress");
    public final Key<String> gsmCallInterruptionBehavior = new Key<>("gsmCallInterruptionBehavior");
    public final ROKey<String> supportEmail = new ROKey<>("supportEmail");
    public final ROKey<String> facebookShareUrl = new ROKey<>("facebookShareUrl");
    public final Key<Boolean> rebootStart = new Key<>("rebootStart");
    public final Key<Boolean> enableBlf = new Key<>("enableBlf");
    public final Key<Integer> wizardDone = new Key<>("wizardDone");
    public final Key<Boolean> requireUnlock = new Key<>("requireUnlock");
    public final Key<Boolean> showAccountTitleInHistory = new Key<>("showAccountTitleInHistory");
    public final Key<Boolean> callBackUsingSameAccount = new Key<>("callBackUsingSameAccount");
    /**
     * Cipher suite and curve settings are plain strings in enabled/disabled pairs for TLS, DTLS
     * and SDES.
     */
    public final Key<String> tlsEnabledCipherSuites = new Key<>("tlsEnabledCipherSuites");
    public final Key<String> tlsDisabledCipherSuites = new Key<>("tlsDisabledCipherSuites");
    public final Key<String> tlsEnabledNamedEllipticCurves = new Key<>("tlsEnabledNamedEllipticCurves");
    public final Key<String> tlsDisabledNamedEllipticCurves = new Key<>("tlsDisabledNamedEllipticCurves");
    public final Key<String> dtlsEnabledCipherSuites = new Key<>("dtlsEnabledCipherSuites");
    public final Key<String> dtlsDisabledCipherSuites = new Key<>("dtlsDisabledCipherSuites");
    public final Key<String> sdesEnabledCipherSuites = new Key<>("sdesEnabledCipherSuites");
    public final Key<String> sdesDisabledCipherSuites = new Key<>("sdesDisabledCipherSuites");
    public final ROKey<String> webUserAgent = new ROKey<>("webUserAgent");
    public final Key<String> locationPolicy = new Key<>("locationPolicy");
    public final Key<String> regLocationPolicy = new Key<>("regLocationPolicy");
    public final Key<String> locationPermissionText = new Key<>("locationPermissionText");
    /**
     * The stored name is "editNumberField", not the field name.
     */
    public final ROKey<String> allowEditKeypadNumber = new ROKey<>("editNumberField");
    public final Key<Boolean> allowWebViewPermissions = new Key<>("allowWebViewPermissions");
    public final ROKey<Boolean> blurScreenWhenInactive = new ROKey<>("blurScreenWhenInactive");
    public final Key<String> rejectEverywhereCode = new Key<>("rejectEverywhereCode");
    public final Key<String> rejectEverywherePhrase = new Key<>("rejectEverywherePhrase");
    public final Key<String> messageActivationState = new Key<>("msgActivationState");
    public final Key<String> messageActivationPageUrl = new Key<>("msgActivationPageUrl");
    public final Key<Boolean> messageAutoDeleteEnabled = new Key<>("messageAutoDeleteEnabled");
    public final Key<Boolean> messageProtectionEnabled = new Key<>("messageProtectionEnabled");
    /**
     * Stored under the short name "norec"; it is true when recording is off.
     */
    public final Key<Boolean> recordingDisabled = new Key<>("norec");
    public final ROKey<Boolean> allowIPCInCustomTab = new ROKey<>("allowIPCInCustomTab");
    public final ROKey<Boolean> webviewDebug = new ROKey<>("webviewDebug");
    public final ROKey<Boolean> sipTrafficLogging = new ROKey<>("sipTrafficLogging");
    public final Key<String> catchNewNativeOutgoingCall = new Key<>("catchNewNativeOutgoingCall");
    public final Key<DialAction> catchNewNativeOutgoingCallAction = new Key<>("catchNewNativeOutgoingCallAction");
    public final Key<String> outgoingCallBehavior = new Key<>("outgoingCallBehavior");

    /* Native methods */
    @JNI
    public native String getUserAgent();

    /**
     * The two-argument overload at the end of the class calls this with null for eavValues.
     */
    @JNI
    public native String replaceUrlParameters(String urlTemplate, Xml static_, HashMap<String, String> eavValues);

    @JNI
    public native boolean isCommunicationAllowed(String username);

    @JNI
    public native boolean rewriterRequiresLocation();

    @JNI
    public native String getEventHistoryBackupFilePath();

    /* Get whether restoring event history from backup was successful */
    @JNI
    public native boolean restoreEventHistory();

    /**
     * Convert an id to an absolute path in the file system
     */
    @JNI
    public native File pathFromId(String id, String eavValue);

    /**
     * Check whether the file is a supported soft phone audio file
     */
    @JNI
    public native boolean isSupportedAudioFile(File f);

    /**
     * Get ISO 2 letter code for user's default Country.
     */
    @JNI
    public static native String getDefaultCountryIso2();

    /**
     * Executes a DTMF command for the given call
     */
    @JNI
    public native void executeDtmfCommand(CallEvent event, String command);

    /**
     * Gets translated text from the backend node.
     */
    @JNI
    public native String getLocalizedNodeText(Xml node, String attribute);

    /**
     * Get whether the phone is connected to a wifi network whose SSID is allowed in config
     */
    @JNI
    public native boolean isCurrentWifiSSIDAllowed(String allowedSSID);

    /**
     * Abstract factories are called through JNI, so each concrete subclass must supply an
     * implementation.
     */
    @JNI public abstract UrlCommandProcessorJavaAppInterface createUrlCommandProcessorJavaAppInterface();
    @JNI public static native String replaceUrlParametersStatic(String urlTemplate);

    @CallSuper
    public void onInitialized() {
        ensureICMInValidState();
    }

    /* Java methods */

    /**
     * Get native preferences
     */
    public static GuiContext instance() {
        // Delegates to the generic form with GuiContext itself, so it has the same
        // IllegalStateException guard.
        return instance(GuiContext.class);
    }

    @JNI
    public static String getLibraryVersion() {
        // Returns a constant string from Java rather than asking native code.
        return "6.9.17+git.846.9966d8f";
    }

    @JNI
    public static native boolean releaseSecretMatches(String secret);

    /**
     * Extended version for more specific cast
     */
    protected static <T extends GuiContext> T instance(Class<T> clazz) {
        // Fails fast before Instance is initialized instead of returning null, so callers must
        // initialize Instance first or use peekInstance.
        if (!isInitialized()) {
            throw new IllegalStateException("Null context");
        }
        // clazz.cast throws ClassCastException if the stored preferences object is not of the
        // requested subclass.
        return clazz.cast(Instance.preferences);
    }

    protected static boolean isInitialized() {
        return Instance.isInitialized();
    }

    /**
     * For callers that may run before initialization: it returns null instead of throwing.
     */
    public static GuiContext peekInstance() {
        if (!isInitialized()) {
            return null;
        }
        return GuiContext.instance();
    }

    /**
     * Returns an instance of {@link CallHandler}.
     * 
     * @return new instance of {@link CallHandler}
     */
    public CallHandler getCallHandler() {
        // Creates a new CallHandler on every call; nothing is cached here.
        return new CallHandler();
    }

    @JNI
    public abstract NativeGuiAndroidSoftphoneAppInterface createSoftphoneAppInterface();

    @JNI
    protected String getKeySalt() {
        // The application id is used as the salt, so builds with different application ids produce
        // different salts.
        return AndroidUtil.getApplicationId();
    }


    /**
     * Start the activity that lets the user edit the properties of given account.
     */
    @JNI
    public void editAccount(String accountId) {
        // An unknown account id returns silently without starting any activity.
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null) {
            return;
        }
        final Context context = AndroidUtil.getContext();
        context.startActivity(AccountActivity.getAccountActivityIntent(context, accountId, AccountActivity.MODE_EDIT));
    }

    public void ensureICMInValidState() {
        // The whole method does nothing when Play services are available. It passes null to the
        // availability check.
        if(!GoogleApiUtilKt.isGooglePlayServicesAvailable(null)) {
            // incomingCallsMode comes from Preferences. The global mode is rewritten only when it
            // is exactly "push", and it becomes "keepAwake".
            if (incomingCallsMode.get().equals("push")) {
                GuiContext.instance().incomingCallsMode.set("keepAwake");
                LOG.warning("PUSH mode not supported by device, switch preference to STANDARD incoming calls mode.");
            }

            // Goes through every registered account id, skips ids with no account and accounts
            // whose "icm" is not "push", and rewrites each remaining account.
            Arrays.stream(Instance.Registration.getAccounts())
                    .map(Instance.Registration::getAccount)
                    .filter(account -> account != null && account.getString("icm").equals("push"))
                    .map(account -> account.clone())
                    .forEach(account -> {
                        // The value is merged with GUI node attributes into the clone() result,
                        // and that result is saved. A later run will find "auto" and skip the
                        // account.
                        account.mergeValue("icm", "auto", MergeableNodeAttributes.gui());
                        Instance.Registration.saveAccount(account);
                        LOG.warning("PUSH mode not supported by device, switch to AUTO incoming calls mode account : %s", account.getId());
                });
        }
    }

    public final void setAddonEnabled(String id, boolean enabled) {
        // Returns early when the add-on is already in the requested state, so repeated calls with
        // the same value never reach the setter.
        if (Instance.Settings.isAddonEnabled(id) == enabled) return;
        Instance.Settings.setAddonEnabled(id, enabled);
    }

    public final void setAddonEnabled(Addon addon, boolean enabled) {
        // An add-on with no settings id (null) is ignored without error.
        String id = Instance.Settings.getAddonId(addon);
        if (id != null) setAddonEnabled(id, enabled);
    }

    /**
     * Convenience form with no extra EAV values; the native overload receives null as its third
     * argument.
     */
    public String replaceUrlParameters(String urlTemplate, Xml static_) {
        return replaceUrlParameters(urlTemplate, static_, null);
    }
}
