/*
 * Serves as the app's GUI context: it defines typed preference keys, answers calls from native
 * code and keeps telephony components in line with the settings. onInitialized registers it for
 * settings changes and then runs the telephony checks through a helper chosen by Android API level
 * when the object is built. That helper sanitizes the call integration mode, enables or disables
 * the incoming GSM call receiver and native call logging, and from Android 10 also updates
 * outgoing call handling. onSettingsChanged keeps echo suppression compatible with the sampling
 * rate and derives the reject phrase from its code. checkIab queries in-app billing purchases,
 * reports the outcome to native code and counts failures in preferences.
 */
package cz.dorvezo.softphone.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface;
import cz.dorvezo.forms.activity.AccountActivity;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.callback.ConfigCallback;
import cz.dorvezo.libsoftphone.data.BackupItem;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.internal.oem.CallIntegrationSupport;
import cz.dorvezo.libsoftphone.internal.oem.OEMProvider;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.CallRedirectionServiceImp;
import cz.dorvezo.softphone.call.NativeCallLogProvider;
import cz.dorvezo.softphone.contact.GoogleContactSourceAppInterface_Android;
import cz.dorvezo.softphone.contact.Office365AppInterface_Android;
import cz.dorvezo.softphone.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.telecom.PhoneAccountService;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Objects;

/** Class representing the GuiContext of this environment, allows to read user preferences */
public class SoftphoneGuiContext extends GuiContext implements Listeners.OnSettingsChanged {
    private static final Log LOG = new Log(SoftphoneGuiContext.class);
    // 12 hours
    private static final int MIN_IAB_CHECK_FAILURE_TIME = 43200000;
    /**
     * A failure streak is cleared only once it has reached this count and the first failure is at
     * least MIN_IAB_CHECK_FAILURE_TIME old.
     */
    private static final int MAX_IAB_CHECK_FAILURES = 2;
    /**
     * Chosen once, at construction: Api29 on Android 10 and later, Api28 on Android 9, Api23
     * otherwise. The helpers are inner classes, so they read this object's callIntegrationMode.
     */
    private final Api23 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new Api29()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28() : new Api23();
    /**
     * Null until onInitialized creates it, so getQuickDialStorage returns null before that point.
     */
    private QuickDialStorage mQuickDialStorage;
    /**
     * Also created in onInitialized, so getActionButtonStorage returns null before that point.
     */
    private ActionButtonStorage mActionButtonStorage;

    @JNI
    public SoftphoneGuiContext() {
    }

    public static SoftphoneGuiContext instance() {
        // Delegates to the inherited generic lookup, typed to this class.
        return instance(SoftphoneGuiContext.class);
    }

    /**
     * Order matters here: the listener is registered first so that later settings changes reach
     * onSettingsChanged. The telephony checks then run, and quick dial storage exists before
     * QuickDialUtil.migrate is called.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        Embryo.getService(SDKListenersService.class).register(this);
        ensureTelephonyComponentsInValidState();

        mQuickDialStorage = new QuickDialStorage();
        QuickDialUtil.migrate();
        mActionButtonStorage = new ActionButtonStorage();
    }

    @JNI
    @Override
    public NativeGuiAndroidSoftphoneAppInterface createSoftphoneAppInterface() {
        // Each call returns a new object; nothing is cached.
        return new NativeSoftphoneGuiAndroidSoftphoneAppInterface();
    }

    @JNI
    @Override
    public UrlCommandProcessorJavaAppInterface createUrlCommandProcessorJavaAppInterface() {
        return new SoftphoneUrlCommandProcessorJavaAppInterface();
    }

    @JNI
    public Office365AppInterface_Android createOffice365ContactSourceAppInterface() {
        return new Office365AppInterface_Android();
    }

    @JNI
    public GoogleContactSourceAppInterface_Android
            createGoogleContactSourceAppInterface() {
        return new GoogleContactSourceAppInterface_Android();
    }

    /**
     * The result is whatever ThemeUtil.extract returns for the source file; name is not passed on.
     */
    public boolean installTheme(String name, File source) {
        return ThemeUtil.extract(source);
    }

    /**
     * ThemeUtil.apply takes no arguments, so name does not select what is applied.
     */
    public void applyTheme(String name) {
        ThemeUtil.apply();
    }

    public final Preferences.Key<Boolean> botherUserAboutDndAccess =
            new Preferences.Key<>("botherUserAboutDndAccess");
    public final Preferences.Key<Boolean> noFlags = new Preferences.Key<>("noFlags");
    public final Preferences.Key<String> showSmsTab = new Preferences.Key<>("showSmsTab");
    public final Preferences.Key<Boolean> confirmExit =
            new Preferences.Key<>("confirmExit");
    public final Preferences.Key<String> contactListDialActions =
            new Preferences.Key<>("contactListDialActions");
    public final Preferences.Key<String> contactDetailDialActions =
            new Preferences.Key<>("contactDetailDialActions");
    public final Preferences.Key<String> contactListDialActionsSmart =
            new Preferences.Key<>("contactListDialActionsSmart");
    public final Preferences.Key<String> contactDetailDialActionsSmart =
            new Preferences.Key<>("contactDetailDialActionsSmart");
    public final Preferences.Key<String> userTabOrder =
            new Preferences.Key<>("userTabOrder");
    /* When programmatically changing this, make sure to update userTabOrder as well */
    public final Preferences.Key<String> tabOrder =
            new Preferences.Key<>("tabOrder");
    public final Preferences.Key<String> initialTab =
            new Preferences.Key<>("initialTab");
    /* Displays the application contacts on the contacts tab */
    public final Preferences.Key<Boolean> injectAppContacts =
            new Preferences.Key<>("injectAppContacts");
    public final Preferences.Key<String> customTabUrl =
            new Preferences.Key<>("customTabUrl");
    /* Incoming GSM call should be handled by full screen activity even if screen is turned on */
    public final Preferences.Key<Boolean> incomingCallFullscreen =
            new Preferences.Key<>("incomingCallFullscreen");
    /**
     * Declared as ROKey, unlike most keys here, so this class offers it for reading rather than
     * setting.
     */
    public final Preferences.ROKey<Boolean> isBusiness =
            new Preferences.ROKey<>("isBusiness");
    public final Preferences.Key<Boolean> recordAllCalls =
            new Preferences.Key<>("recordAllCalls");
    public final Preferences.Key<Boolean> adhocForwarding =
            new Preferences.Key<>("adhocForwarding");
    // can be overridden to false to hide the VM button when there are no new msgs
    public final Preferences.Key<Boolean> voiceMailButtonAlwaysVisible =
            new Preferences.Key<>("vmButtonAlwaysVisible");
    // defines how often should be the custom tab refreshed, in seconds
    public final Preferences.Key<Integer> customTabRefreshIntervalSeconds =
            new Preferences.Key<>("customTabRefreshIntervalSeconds");
    public final Preferences.Key<String> customAccountDialogButton0Action =
            new Preferences.Key<>("customAccountDialogButton0Action");
    /**
     * Counts consecutive billing check failures. onIabCheckFailed updates it, and a successful
     * purchase query resets it.
     */
    public final Preferences.Key<Integer> iabCheckFailures =
            new Preferences.Key<>("iabCheckFailures");
    /**
     * Holds the System.currentTimeMillis() value of the first failure in the current streak and is
     * reset together with iabCheckFailures.
     */
    public final Preferences.Key<Long> firstIabCheckFailureTime =
            new Preferences.Key<>("firstIabCheckFailureTime");
    public final Preferences.Key<Boolean> showCallScreenInfoButton =
            new Preferences.Key<>("showCallScreenInfoButton");
    public final Preferences.Key<Boolean> usePersistentNotification =
            new Preferences.Key<>("usePersistentNotification");
    public final Preferences.Key<Boolean> writeToNativeHistory =
            new Preferences.Key<>("writeToNativeHistory");
    public final Preferences.Key<Integer> lastUsedQDMode =
            new Preferences.Key<>("lastUsedQDMode");
    /**
     * Stored under "quickdialMode", not under the field name.
     */
    public final Preferences.ROKey<String> quickdialEditMode =
            new Preferences.ROKey<>("quickdialMode");
    public final Preferences.ROKey<Boolean> showImmediateDnd =
            new Preferences.ROKey<>("showImmediateDnd");
    public final Preferences.Key<Boolean> showAccountTitleInHistory =
            new Preferences.Key<>("showAccountTitleInHistory");
    public final Preferences.ROKey<Boolean> externalBrowserTab =
            new Preferences.ROKey<>("externalBrowserTab");
    // SIP call interruption behavior
    public final Preferences.Key<String> sipCallInterruptionBehavior =
            new Preferences.Key<>("sipCallInterruptionBehavior");
    public final Preferences.Key<String> invitationMode =
            new Preferences.Key<>("invitationMode");
    public final Preferences.Key<String> quickdialTabUrl =
            new Preferences.Key<>("quickdialTabUrl");
    public final Preferences.Key<String> historyTabUrl =
            new Preferences.Key<>("historyTabUrl");
    public final Preferences.Key<String> contactsTabUrl =
            new Preferences.Key<>("contactsTabUrl");
    public final Preferences.ROKey<String> lastKnownSsoToken =
            new Preferences.ROKey<>("lastKnownSsoToken");
    /**
     * Stored under "dtmfFromMainKeypad".
     */
    public final Preferences.Key<Boolean> sendDtmfCodesFromMainKeypad =
            new Preferences.Key<>("dtmfFromMainKeypad");
    public final Preferences.Key<Boolean> showCallthroughError =
            new Preferences.Key<>("showCallthroughError");

    /* Displays the BLF status text */
    public final Preferences.Key<Boolean> showBlfStatusText =
            new Preferences.Key<>("showBlfStatusText");
    public final Preferences.Key<Boolean> showTabTitles =
            new Preferences.Key<>("showTabTitles");
    public final Preferences.ROKey<Boolean> showBalance =
            new Preferences.ROKey<>("showBalance");
    public final Preferences.Key<Boolean> migrateLegacyQuickdial =
            new Preferences.Key<>("migrateLegacyQuickdial");
    public final Preferences.Key<Boolean> callIntegrationInWizard =
            new Preferences.Key<>("callIntegrationInWizard");
    /**
     * The code here uses the values "off", "bestEffort" and "managed".
     * ensureCallIntegrationInValidState rewrites unsupported values.
     */
    public final Preferences.Key<String> callIntegrationMode =
            new Preferences.Key<>("callIntegrationMode");
    public final Preferences.Key<Integer> mmmsgImageResolution =
            new Preferences.Key<>("mmmsgImageResolution");
    public final Preferences.Key<Integer> mmmsgMaxImageSizeInKilobytes =
            new Preferences.Key<>("mmmsgMaxImageSizeInKilobytes");

    public final Preferences.Key<Boolean> collectDiagnosticData =
            new Preferences.Key<>("collectDiagnosticData");
    public final Preferences.Key<Boolean> collectCrashLogs =
            new Preferences.Key<>("collectCrashLogs");

    public final Preferences.ROKey<String> conferencingUIHost =
            new Preferences.ROKey<>("conferencingUIHost");
    public final Preferences.ROKey<String> conferencingManagementHost =
            new Preferences.ROKey<>("conferencingManagementHost");
    public final Preferences.Key<Boolean> conferencingEnabled =
            new Preferences.Key<>("conferencingEnabled");
    public final Preferences.Key<String> conferencingType =
            new Preferences.Key<>("conferencingType");
    public final Preferences.Key<String> conferencingRegion =
            new Preferences.Key<>("conferencingRegion");
    public final Preferences.ROKey<String> linkupMessagingUIHost =
            new Preferences.ROKey<>("linkupMessagingUIHost");
    public final Preferences.Key<Boolean> linkupMessagingEnabled =
            new Preferences.Key<>("linkupMessagingEnabled");
    public final Preferences.ROKey<String> callLogSources =
            new Preferences.ROKey<>("callLogSources");
    public final Preferences.Key<Boolean> holdOnAddCall =
            new Preferences.Key<>("holdOnAddCall");
    /**
     * Stored under "accountBubbleTextSource".
     */
    public final Preferences.ROKey<String> accountBubbleText =
            new Preferences.ROKey<>("accountBubbleTextSource");

    @Override
    @JNI
    protected void overrideDefaults() {
        // The inherited defaults are applied first, so the override of noFlags to false takes
        // precedence.
        super.overrideDefaults();
        noFlags.overrideDefault(false);
    }

    @Override
    public void onSettingsChanged() {
        sanitizeEchoSuppresion();
        updateRejectEverywherePhrasePrefKey();
    }

    /**
     * Acts only when the code changed in this settings change. For example, "603" gives "Decline"
     * and any other code, such as "486", gives "Busy Here".
     */
    private void updateRejectEverywherePhrasePrefKey() {
        if (rejectEverywhereCode.hasChanged()) {
            rejectEverywherePhrase.set(
                    rejectEverywhereCode.get().equals("603") ? "Decline"
                            : "Busy Here");
        }
    }

    private Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * A changed sampling rate override takes precedence over a changed echo suppression flag. Only
     * 8000 and 16000 count as compatible, so an override of 48000 turns echo suppression off.
     */
    private void sanitizeEchoSuppresion() {
        int samplingRate = samplingRateOverride.get();

        if (samplingRateOverride.hasChanged()) {
            if (samplingRate == 8000) {
                return;
            } else if (samplingRate == 16000) {
                return;
            } else {
                LOG.warning("Sampling rate override is %d, disabling echo suppresion",
                        samplingRate);
                echoSuppression.set(false);
            }
        } else if (echoSuppression.hasChanged()) {
            if (echoSuppression.get()) {
                if (samplingRate == 8000) {
                    return;
                } else if (samplingRate == 16000) {
                    return;
                } else {
                    LOG.warning(
                            "Echo suppresion enabled, trying to reset samplingRateOverride to compatible value");
                    // The override returns to its default value rather than being forced to 8000
                    // or 16000.
                    samplingRateOverride.reset();
                }
            }
        }
    }

    /**
     * A PhoneAccountException is logged and swallowed, so callers are not told whether the switch
     * to SystemManaged succeeded.
     */
    public void ensureApplicationHasManagedAccount() {
        PhoneAccountService service = Embryo.getService(PhoneAccountService.class);
        try {
            service.changePhoneAccountMode(
                    PhoneAccountService.PhoneAccountMode.SystemManaged);
        } catch (PhoneAccountService.PhoneAccountException e) {
            LOG.warning(e);
        }
    }

    /** Adjust telephony components based on the PreferencesTable  */
    public void ensureTelephonyComponentsInValidState() {
        // Skipped while isInitialized() reports false, so calls made before initialization change
        // nothing.
        if (isInitialized()) {
            API.ensureTelephonyComponentsInValidState();
        }
    }

    public void ensureOutgoingCallHandlingInValidState() {
        CallRedirectionServiceImp.updatePreferences();
    }

    /**
     * On a device that cannot support call integration, the mode is set to "off" and the method
     * returns without syncing the phone account.
     */
    public void ensureCallIntegrationInValidState() {
        if (!TelecomUtil.canSupportCallIntegration()) {
            callIntegrationMode.set("off");
            return;
        }

        String mode = callIntegrationMode.get();
        String sanitizedCallIntegrationMode = getSanitizedCallIntegrationMode(mode);
        if (!Objects.equals(mode, sanitizedCallIntegrationMode)) {
            LOG.warning(
                    "Call integration mode %s is not supported by the device, falling back to %s",
                    mode, sanitizedCallIntegrationMode);

            callIntegrationMode.set(sanitizedCallIntegrationMode);
        }
        // Runs after the mode has been sanitized, so the phone account service syncs with a
        // supported value.
        Embryo.getService(PhoneAccountService.class).trySync();
    }

    /**
     * Falls back in order: the requested mode if the OEM support set allows it, then "bestEffort",
     * then "off". For example, "managed" on a device with only best-effort support becomes
     * "bestEffort".
     */
    private static String getSanitizedCallIntegrationMode(String mode) {
        EnumSet<CallIntegrationSupport> callIntegrationSupport =
                OEMProvider.get().getCallIntegrationSupport();
        if (CallIntegrationSupport.isStringModeSupported(callIntegrationSupport, mode))
            return mode;

        if (CallIntegrationSupport.isBestEffortSupported(callIntegrationSupport))
            return "bestEffort";

        return "off";
    }

    /**
     * Does nothing when the native call log provider is unavailable. Otherwise logging is active
     * only when the user enabled it, telephony exists and system-managed call integration is off.
     */
    public void ensureNativeCallLoggingInValidState() {
        Context ctx = AndroidUtil.getContext();
        if (NativeCallLogProvider.Companion.isAvailable(ctx)) {
            boolean enabledByUser = instance().writeToNativeHistory.get();
            boolean hasTelephony = TelecomUtil.getTelephonyService().isAvailable();
            boolean callIntegrationHasControl =
                    AndroidUtil.isSystemManagedCallIntegrationEnabled();
            boolean enabled = enabledByUser && hasTelephony && !callIntegrationHasControl;

            Embryo.getService(NativeCallLogProvider.class)
                    .setActive(ctx, enabled);
        }
    }

    private void ensureIncomingGsmCallHandlingInValidState() {
        // Both conditions must hold. The API-level helper decides which call integration modes
        // still need the receiver.
        boolean shouldEnable = TelecomUtil.getTelephonyService().isAvailable()
                && API.shouldEnableIncomingGsmCallReceiver();

        Util.enableComponent(IncomingGsmCallReceiver.class, shouldEnable);
    }

    @JNI
    public void checkIab() {
        // With no add-ons for sale there is nothing to verify, so success is reported without
        // setting up billing.
        if (IabManager.getAddonsAvailableForPurchase().isEmpty()) {
            onIabCheckResult(true);
            return;
        }

        IabManager.getInstance().init(
                AndroidUtil.getContext(), new IabManager.IabSetupListener() {
                    @Override
                    public void showProgressDialog(boolean isOn) {}

                    @Override
                    public void onSetupFinished(boolean success) {
                        if (success) {
                            IabManager.getInstance().queryPurchases(
                                    new IabManager.IabPurchaseQueryListener() {
                                        @Override
                                        public void showProgressDialog(boolean isOn) {}

                                        @Override
                                        public void purchasesLoaded(
                                                HashMap<String, Purchase> purchases) {
                                            // The billing connection is closed before success is
                                            // reported, and then the failure streak is cleared.
                                            IabManager.getInstance().dispose();
                                            onIabCheckResult(true);
                                            SoftphoneGuiContext.this.iabCheckFailures.reset();
                                            SoftphoneGuiContext.this.firstIabCheckFailureTime
                                                    .reset();
                                        }

                                        @Override
                                        public void onPurchaseQueryFailed() {
                                            IabManager.getInstance().dispose();
                                            onIabCheckFailed();
                                        }
                                    });
                        } else {
                            // Both a failed setup and a failed purchase query lead to
                            // onIabCheckFailed.
                            onIabCheckFailed();
                        }
                    }
                });
    }

    /**
     * Always reports false to native code; only the counters change. Example: a first failure at
     * time T stores T and a count of 1. A second failure within 12 hours raises the count to 2. A
     * third failure 12 hours or more after T clears both values.
     */
    private void onIabCheckFailed() {
        int failures = iabCheckFailures.get();
        if (failures > 0) {
            Long firstFailTime = firstIabCheckFailureTime.get();
            boolean checkFailTimeExceeded =
                    System.currentTimeMillis() - firstFailTime >= MIN_IAB_CHECK_FAILURE_TIME;
            // Both limits must be met before the streak resets; otherwise the count keeps growing.
            if (checkFailTimeExceeded && failures >= MAX_IAB_CHECK_FAILURES) {
                iabCheckFailures.reset();
                firstIabCheckFailureTime.reset();
            } else {
                iabCheckFailures.set(failures + 1);
            }
        } else {
            firstIabCheckFailureTime.set(System.currentTimeMillis());
            iabCheckFailures.set(1);
        }

        onIabCheckResult(false);
    }

    public QuickDialStorage getQuickDialStorage() {
        return mQuickDialStorage;
    }

    public ActionButtonStorage getActionButtonStorage() {
        return mActionButtonStorage;
    }

    /**
     * Used when something went wrong. Show an error dialog
     */
    public void reportError(String title, String message) {
        // An error is shown only when the current context is an Activity; otherwise nothing is
        // displayed.
        Context context = AndroidUtil.getContext();
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                ReportErrorDialog dialog = new ReportErrorDialog();
                // The first argument is passed through unchanged to ReportErrorDialog.
                dialog.setDialogInfo(3, title, message);
                dialog.show(activity.getSupportFragmentManager(), "ReportErrorDialog");
            } catch (Exception e) {
                /* The dialog cannot be shown, fall back to a toast */
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Implemented natively. checkIab and onIabCheckFailed deliver every billing check outcome
     * through this method.
     */
    @JNI
    public native void onIabCheckResult(boolean success);

    @SuppressWarnings("JniMissingFunction")
    @JNI
    public native boolean restoreDecryptedConfigurations();

    @JNI
    public native boolean processUrl(String url, boolean invalidSignature);

    @JNI
    public native void requestSsoToken();

    @JNI
    public native void resetOutgoingCallHandling();

    @JNI
    public native boolean isSsoTokenExpired();

    @Override
    public void logException(Throwable e) {
        super.logException(e);
        // Submission is posted to the handler, so it runs later on the handler's thread after the
        // inherited logging.
        AndroidUtil.handler.post(() -> {
            TrackingService tracking = Embryo.getService(TrackingService.class);
            tracking.submitException(e);
        });
    }

    @Override
    @JNI
    public void editAccount(String id) {
        // An unknown id yields null, and then no activity is started.
        AccountXml acc = Instance.Registration.getAccount(id);
        if (acc != null) {
            Context context = AndroidUtil.getContext();
            int mode = AccountActivity.MODE_EDIT;
            // An account with a pending import opens in import mode and marks the new account as
            // shown on the home screen.
            if (acc.isImportPending()) {
                mode = AccountActivity.MODE_IMPORT;
                HomeActivity.setNewAccountShown();
            }
            Intent i = AccountActivity.getAccountActivityIntent(context, id, mode);

            // The flag lets the intent start a new task. awaitAnyActive runs startActivity with
            // whichever active context it supplies.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity.awaitAnyActive(c -> c.startActivity(i));
        }
    }

    /**
     * Builds the intent that opens the editor of a SIP account directly.
     *
     * @param account the account to edit
     * @return editor activity launch intent, or null for non-SIP accounts
     */
    public Intent getAccountSettingsIntent(AccountXml account) {
        // Only SIP accounts get an intent, so callers must handle null for every other account
        // type.
        if (account.getType() == AccountType.SIP) {
            return AccountActivity.getAccountActivityIntent(AndroidUtil.getContext(),
                    account.getId(), AccountActivity.MODE_SETTINGS);
        }
        return null;
    }

    @JNI
    protected void reloadTheme() {
    }

    public native boolean handleUrlCommand(String text);

    @Override
    @JNI
    protected int canAcceptIncomingEvent(Event event) {
        if (AndroidUtil.isCallIntegrationEnabled()) {
            return 0;
        }

        if (TelecomUtil.hasActiveCall() && sipCallInterruptionBehavior.get().equals(
                                                   "reject"))
            return 1;

        return 0;
    }

    @JNI
    public static String getLibraryVersion() {
        // Returns a constant string compiled into this class; no native code is queried.
        return "6.9.17+git.846.9966d8f";
    }

    @JNI
    public native void setRestoreFilePath(String path);

    /**
     * Declared void, so results arrive through configCallback rather than a return value.
     */
    @JNI
    public native void encryptConfigurations(String password, File storagePath,
            BackupItem[] backupItems, ConfigCallback configCallback);

    @JNI
    public native void decryptConfigurations(String password, ConfigCallback configCallback);

    @JNI
    public native String generateFileId();

    /**
     * Holds the telephony rules for API 23 and up. Call integration is sanitized first because the
     * receiver decision that follows reads callIntegrationMode.
     */
    public class Api23 {
        public boolean shouldEnableIncomingGsmCallReceiver() {
            // On these versions the GSM receiver stays on for every mode except "managed",
            // including "bestEffort".
            return !callIntegrationMode.get().equals("managed");
        }

        public void ensureTelephonyComponentsInValidState() {
            ensureCallIntegrationInValidState();
            ensureIncomingGsmCallHandlingInValidState();
            ensureNativeCallLoggingInValidState();
        }
    }

    public class Api28 extends Api23 {
        @Override
        public boolean shouldEnableIncomingGsmCallReceiver() {
            // From Android 9 the receiver is enabled only when call integration is fully "off".
            return callIntegrationMode.get().equals("off");
        }
    }

    public class Api29 extends Api28 {
        @Override
        public void ensureTelephonyComponentsInValidState() {
            // Runs all the checks from Api23 first and then updates outgoing call redirection,
            // which is done only on Android 10 and later.
            super.ensureTelephonyComponentsInValidState();

            ensureOutgoingCallHandlingInValidState();
        }
    }
}
