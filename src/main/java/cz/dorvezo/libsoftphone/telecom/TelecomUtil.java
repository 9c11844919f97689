package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.List;
import java.util.Optional;

/**
 * Telecom helpers: this app's phone accounts (one system-managed, one self-managed), the
 * permission checks for reporting calls, and the numbers telecom is given.
 */
public final class TelecomUtil {
    private static final Log LOG = TelecomLog.createLog(TelecomUtil.class);

    /** Id of the phone account used in the "managed" call integration mode. */
    public static final String SYSTEM_MANAGED_ACCOUNT_ID = "system_managed";
    /** Id of the phone account used in the "bestEffort" call integration mode. */
    public static final String SELF_MANAGED_ACCOUNT_ID = "self_managed";

    private static final SystemFeature.Telecom TELECOM = new SystemFeature.Telecom();
    private static final SystemFeature.Telephony TELEPHONY = new SystemFeature.Telephony();

    private TelecomUtil() {
    }

    /**
     * A phone account handle of this app and whether its account is self-managed.
     */
    public static final class PhoneAccountHandleInfo {
        private final PhoneAccountHandle mPhoneAccountHandle;
        private final boolean mSelfManaged;

        public PhoneAccountHandleInfo(@NonNull PhoneAccountHandle phoneAccountHandle, boolean selfManaged) {
            mPhoneAccountHandle = phoneAccountHandle;
            mSelfManaged = selfManaged;
        }

        @NonNull
        public PhoneAccountHandle getPhoneAccountHandle() {
            return mPhoneAccountHandle;
        }

        @NonNull
        @Override
        public String toString() {
            return "PhoneAccountHandleInfo[" + mPhoneAccountHandle.getId() + ", selfManaged=" + mSelfManaged + "]";
        }
    }

    @NonNull
    public static SystemFeature.Telecom getTelecomService() {
        return TELECOM;
    }

    @NonNull
    public static SystemFeature.Telephony getTelephonyService() {
        return TELEPHONY;
    }

    /**
     * True when the device can take calls reported by apps: telecom exists and self-managed
     * accounts are supported (Android 8 and up).
     */
    public static boolean canSupportCallIntegration() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TELECOM.isAvailable();
    }

    // region Phone accounts

    /**
     * The app's connection service (a subclass of {@link ConnectionService} declared in the
     * manifest), or null when there is none.
     */
    @Nullable
    public static ComponentName findConnectionServiceComponent(@NonNull Context context) {
        Intent intent = new Intent(android.telecom.ConnectionService.SERVICE_INTERFACE)
                .setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
            return null;
        }
        return new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name);
    }

    /**
     * The handle of one of the app's phone accounts, or null without a connection service.
     */
    @Nullable
    public static PhoneAccountHandle createPhoneAccountHandle(@NonNull Context context, boolean selfManaged) {
        ComponentName component = findConnectionServiceComponent(context);
        if (component == null) {
            return null;
        }
        return new PhoneAccountHandle(component, selfManaged ? SELF_MANAGED_ACCOUNT_ID : SYSTEM_MANAGED_ACCOUNT_ID);
    }

    /**
     * Registers (or updates) one of the app's phone accounts.
     *
     * @return false when telecom or the connection service is missing, or registration failed
     */
    public static boolean registerPhoneAccount(@NonNull Context context, boolean selfManaged, @NonNull CharSequence label) {
        if (!TELECOM.isAvailable()) {
            return false;
        }
        PhoneAccountHandle handle = createPhoneAccountHandle(context, selfManaged);
        if (handle == null) {
            LOG.warning("No connection service declared, cannot register phone account");
            return false;
        }
        int capabilities;
        if (selfManaged && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            capabilities = PhoneAccount.CAPABILITY_SELF_MANAGED;
        } else {
            capabilities = PhoneAccount.CAPABILITY_CALL_PROVIDER;
        }
        PhoneAccount.Builder builder = PhoneAccount.builder(handle, label)
                .setCapabilities(capabilities)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .setShortDescription(label);
        try {
            builder.setIcon(Icon.createWithResource(context, context.getApplicationInfo().icon));
        } catch (Throwable ignored) {
            // No icon then.
        }
        try {
            TELECOM.require().registerPhoneAccount(builder.build());
            LOG.info("Registered phone account %s", handle.getId());
            return true;
        } catch (Throwable t) {
            LOG.error("Failed to register phone account %s: %s", handle.getId(), t);
            return false;
        }
    }

    /**
     * Removes one of the app's phone accounts, if registered.
     */
    public static void unregisterPhoneAccount(@NonNull Context context, boolean selfManaged) {
        if (!TELECOM.isAvailable()) {
            return;
        }
        PhoneAccountHandle handle = createPhoneAccountHandle(context, selfManaged);
        if (handle == null) {
            return;
        }
        try {
            TELECOM.require().unregisterPhoneAccount(handle);
            LOG.info("Unregistered phone account %s", handle.getId());
        } catch (Throwable t) {
            LOG.error("Failed to unregister phone account %s: %s", handle.getId(), t);
        }
    }

    /**
     * The system-managed account, if registered and enabled by the user.
     */
    @NonNull
    public static Optional<PhoneAccountHandleInfo> findSystemManagedPhoneAccountHandle(@NonNull Context context) {
        return findRegistered(context, false);
    }

    /**
     * The self-managed account, if registered.
     */
    @NonNull
    public static Optional<PhoneAccountHandleInfo> findSelfManagedPhoneAccountHandle(@NonNull Context context) {
        return findRegistered(context, true);
    }

    /**
     * The account of the current call integration mode: the system-managed one for "managed", the
     * self-managed one for "bestEffort", none for "off".
     */
    @NonNull
    public static Optional<PhoneAccountHandleInfo> findApplicablePhoneAccountHandle(@NonNull Context context) {
        switch (getCallIntegrationMode()) {
            case "managed":
                return findSystemManagedPhoneAccountHandle(context);
            case "bestEffort":
                return findSelfManagedPhoneAccountHandle(context);
            default:
                return Optional.empty();
        }
    }

    /**
     * Whether the account behind the handle is self-managed. Without a handle (telecom passes none
     * when no connection manager is involved) the call integration mode decides.
     */
    public static boolean isSelfManaged(@NonNull Context context, @Nullable PhoneAccountHandle handle) {
        if (handle != null && isOwnHandle(context, handle)) {
            return SELF_MANAGED_ACCOUNT_ID.equals(handle.getId());
        }
        if (handle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TELECOM.isAvailable()) {
            try {
                PhoneAccount account = TELECOM.require().getPhoneAccount(handle);
                if (account != null) {
                    return account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
                }
            } catch (Throwable t) {
                LOG.debug("Cannot read phone account: %s", t);
            }
        }
        return "bestEffort".equals(getCallIntegrationMode());
    }

    /**
     * Whether an incoming call may be added through the handle now: a self-managed account needs
     * MANAGE_OWN_CALLS and telecom's consent, a system-managed one must be enabled.
     */
    public static boolean canAddIncomingCallWithHandle(@NonNull Context context, @NonNull PhoneAccountHandle handle) {
        if (!TELECOM.isAvailable()) {
            return false;
        }
        if (SELF_MANAGED_ACCOUNT_ID.equals(handle.getId())) {
            if (!hasPermission(context, Manifest.permission.MANAGE_OWN_CALLS)) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return TELECOM.require().isIncomingCallPermitted(handle);
            }
            return true;
        }
        return isEnabled(handle);
    }

    /**
     * Whether an outgoing call may be placed through the handle now: a self-managed account needs
     * MANAGE_OWN_CALLS and telecom's consent, a system-managed one CALL_PHONE.
     */
    public static boolean canPlaceCallWithHandle(@NonNull Context context, @NonNull PhoneAccountHandle handle) {
        if (!TELECOM.isAvailable()) {
            return false;
        }
        if (SELF_MANAGED_ACCOUNT_ID.equals(handle.getId())) {
            if (!hasPermission(context, Manifest.permission.MANAGE_OWN_CALLS)) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return TELECOM.require().isOutgoingCallPermitted(handle);
            }
            return true;
        }
        return hasPermission(context, Manifest.permission.CALL_PHONE) && isEnabled(handle);
    }

    // endregion

    // region Calls

    /**
     * True while any call (of any app, GSM included) is going on. Without READ_PHONE_STATE only a
     * cellular call is seen, through the audio mode.
     */
    public static boolean hasActiveCall() {
        if (AndroidUtil.getContext() == null) {
            return false;
        }
        Context context = AndroidUtil.getContext();
        if (TELECOM.isAvailable() && hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                return TELECOM.require().isInCall();
            } catch (SecurityException e) {
                LOG.debug("Cannot ask telecom about calls: %s", e);
            }
        }
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        return audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * Moves every call of one conference into another (the engine merges their media).
     */
    public static void moveCalls(@NonNull String fromConference, @NonNull String toConference) {
        if (fromConference.equals(toConference)) {
            return;
        }
        for (CallEvent call : Instance.Calls.Conferences.getCalls(fromConference)) {
            LOG.debug("Moving call %d from %s to %s", call.getEventId(), fromConference, toConference);
            moveCall(call, toConference);
        }
    }

    /**
     * Puts the call into the conference; the engine creates the conference if needed and removes
     * conferences left empty.
     */
    @JNI
    private static native void moveCall(CallEvent call, String conferenceId);

    /**
     * The address telecom should show for the remote user: {@code tel:} for a phone number (also a
     * SIP URI whose user part is one), {@code sip:} otherwise. Null when there is no address.
     */
    @Nullable
    public static Uri getCompatibleRemoteUserUri(@Nullable RemoteUser remoteUser) {
        if (remoteUser == null) {
            return null;
        }
        return toCompatibleUri(remoteUser.getTransportUri());
    }

    /**
     * See {@link #getCompatibleRemoteUserUri(RemoteUser)}; takes the transport URI itself.
     */
    @Nullable
    public static Uri toCompatibleUri(@Nullable String transportUri) {
        if (transportUri == null) {
            return null;
        }
        String address = transportUri.trim();
        // Display name form: "Name" <sip:user@host>
        int open = address.indexOf('<');
        int close = address.lastIndexOf('>');
        if (open >= 0 && close > open) {
            address = address.substring(open + 1, close);
        }
        String lower = address.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("sips:")) {
            address = address.substring(5);
        } else if (lower.startsWith("sip:") || lower.startsWith("tel:")) {
            address = address.substring(4);
        }
        int parameters = address.indexOf(';');
        if (parameters >= 0) {
            address = address.substring(0, parameters);
        }
        if (address.isEmpty()) {
            return null;
        }
        int at = address.indexOf('@');
        String user = at >= 0 ? address.substring(0, at) : address;
        if (isPhoneNumber(user)) {
            return Uri.fromParts(PhoneAccount.SCHEME_TEL, user, null);
        }
        return Uri.fromParts(PhoneAccount.SCHEME_SIP, address, null);
    }

    /**
     * True for a {@code tel:} address that the device treats as an emergency number.
     */
    public static boolean isEmergencyNumber(@Nullable Uri uri) {
        if (uri == null || !PhoneAccount.SCHEME_TEL.equals(uri.getScheme())) {
            return false;
        }
        String number = uri.getSchemeSpecificPart();
        if (number == null || number.isEmpty()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && TELEPHONY.isAvailable()) {
            try {
                return TELEPHONY.require().isEmergencyNumber(number);
            } catch (Throwable t) {
                LOG.debug("Telephony cannot check emergency number: %s", t);
            }
        }
        return isKnownEmergencyNumber(number);
    }

    // endregion

    private static boolean isKnownEmergencyNumber(String number) {
        String digits = PhoneNumberUtils.stripSeparators(number);
        switch (digits) {
            case "112":
            case "911":
            case "999":
            case "000":
            case "110":
            case "119":
            case "118":
                return true;
            default:
                return false;
        }
    }

    private static boolean isPhoneNumber(String user) {
        if (user.isEmpty()) {
            return false;
        }
        boolean hasDigit = false;
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (!(c == '+' && i == 0) && c != '*' && c != '#' && c != '-' && c != ' '
                    && c != '(' && c != ')' && c != '.') {
                return false;
            }
        }
        return hasDigit;
    }

    private static Optional<PhoneAccountHandleInfo> findRegistered(Context context, boolean selfManaged) {
        if (!TELECOM.isAvailable()) {
            return Optional.empty();
        }
        PhoneAccountHandle handle = createPhoneAccountHandle(context, selfManaged);
        if (handle == null) {
            return Optional.empty();
        }
        try {
            PhoneAccount account = TELECOM.require().getPhoneAccount(handle);
            if (account == null) {
                return Optional.empty();
            }
            // The user has to enable a calling account in the system settings; a self-managed
            // one is usable at once.
            if (!selfManaged && !account.isEnabled()) {
                return Optional.empty();
            }
            return Optional.of(new PhoneAccountHandleInfo(handle, selfManaged));
        } catch (Throwable t) {
            LOG.debug("Cannot read phone account %s: %s", handle.getId(), t);
            return Optional.empty();
        }
    }

    private static boolean isEnabled(PhoneAccountHandle handle) {
        try {
            PhoneAccount account = TELECOM.require().getPhoneAccount(handle);
            return account != null && account.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isOwnHandle(Context context, PhoneAccountHandle handle) {
        ComponentName component = handle.getComponentName();
        return component != null && context.getPackageName().equals(component.getPackageName());
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String getCallIntegrationMode() {
        Preferences preferences = Instance.preferences;
        if (preferences == null) {
            return "off";
        }
        String mode = preferences.callIntegrationMode.get();
        return mode != null ? mode : "off";
    }
}
