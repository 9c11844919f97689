/*
 * Decides, for each call placed through the system dialer, whether it goes on or is handed to
 * HomeActivity. updatePreferences turns the settings into two static fields and enables or
 * disables this service component to match; onPlaceCall, run by the system, reads those fields. A
 * caught call is sent as a phone-router intent carrying the number and a dial action, and the
 * native call is then cancelled.
 */
package cz.dorvezo.softphone.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.app.DeeplinkServiceImpl;
import cz.dorvezo.softphone.app.HomeActivity;

/**
 * Catches calls placed with the system dialer (Android 10+, when the app holds the call
 * redirection role) and places them through the app instead, as the settings
 * {@code catchNewNativeOutgoingCall} and {@code catchNewNativeOutgoingCallAction} say. With catching
 * off ("never") the call goes on unchanged.
 */
@RequiresApi(Build.VERSION_CODES.Q)
public class CallRedirectionServiceImp extends CallRedirectionService {
    private static final Log LOG = new Log(CallRedirectionServiceImp.class);

    /**
     * Written by updatePreferences and read in onPlaceCall, with volatile making each write
     * visible across threads; until updatePreferences first runs, catching is off and calls pass
     * through.
     */
    private static volatile boolean sCatchCalls;
    private static volatile DialAction sDialAction;

    /**
     * Reads the catching settings again and enables this service only when calls are caught.
     */
    public static void updatePreferences() {
        final GuiContext context = GuiContext.peekInstance();
        final String mode = context == null ? null : context.catchNewNativeOutgoingCall.get();
        // Only a missing or empty mode, or exactly "never", "off", "false" or "0", turns catching
        // off; any other value, such as "always", turns it on.
        sCatchCalls = !TextUtils.isEmpty(mode) && !"never".equals(mode) && !"off".equals(mode)
                && !"false".equals(mode) && !"0".equals(mode);
        sDialAction = context == null ? null : context.catchNewNativeOutgoingCallAction.get();
        final Context app = AndroidUtil.getApplicationContext();
        try {
            // A disabled component is not bound by the system at all; DONT_KILL_APP keeps the
            // running app alive while the state changes.
            app.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(app, CallRedirectionServiceImp.class),
                    sCatchCalls ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException e) {
            // On failure the fields still hold the new settings while the component keeps its old
            // state.
            LOG.warning("Cannot switch call redirection: %s", e);
        }
        LOG.info("Catching native outgoing calls: %b", sCatchCalls);
    }

    @Override
    public void onPlaceCall(@NonNull Uri handle, @NonNull PhoneAccountHandle initialPhoneAccount,
                            boolean allowInteractiveResponse) {
        // For a tel: handle this is the dialled number, e.g. 123 from tel:123.
        final String number = handle.getSchemeSpecificPart();
        // Each path ends with either placeCallUnmodified or cancelCall, which is how the system
        // learns what to do with the call.
        if (!sCatchCalls || TextUtils.isEmpty(number)) {
            placeCallUnmodified();
            return;
        }
        LOG.info("Redirecting native call into the app");
        // A missing or empty configured action falls back to AUTO_CALL.
        final DialAction action = sDialAction != null && !DialAction.isEmpty(sDialAction)
                ? sDialAction : DialAction.AUTO_CALL;
        // NEW_TASK is needed to start an activity from a service; the parsed number and the action
        // travel together in one Parcelable array, under the action's own name as extra key.
        final Intent intent = new Intent(this, HomeActivity.class)
                .setAction(DeeplinkServiceImpl.ACTION_ROUTER_PHONE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(DeeplinkServiceImpl.ACTION_ROUTER_PHONE, new Parcelable[]{TelecomNumber.parse(number), action});
        startActivity(intent);
        // The app is started first and the native call cancelled after, so the system dialer does
        // not place it as well.
        cancelCall();
    }
}
