/*
 * Turns the call integration mode into telecom phone account registrations. changePhoneAccountMode
 * checks device support and a connection service, then unregisters the other account kind before
 * registering the wanted one. It turns refusals and runtime failures into PhoneAccountException.
 * trySync reads the GUI's callIntegrationMode setting, applies it and logs failures instead of
 * throwing.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.telecom.PhoneAccountService;

/**
 * Registers the app's telecom phone account for the call integration mode: none for "off", a
 * self-managed account for "bestEffort", a calling account for "managed".
 */
public class PhoneAccountImpl implements PhoneAccountService {
    private static final Log LOG = new Log(PhoneAccountImpl.class);

    @Override
    public void changePhoneAccountMode(@NonNull PhoneAccountMode mode) throws PhoneAccountException {
        final Context context = AndroidUtil.getApplicationContext();
        // Both checks are skipped for None, so integration can be turned off on any device.
        if (mode != PhoneAccountMode.None && !TelecomUtil.canSupportCallIntegration())
            throw new PhoneAccountException("Call integration is not supported on this device");
        if (mode != PhoneAccountMode.None && TelecomUtil.findConnectionServiceComponent(context) == null)
            throw new PhoneAccountException("No connection service");
        final CharSequence label = AndroidUtil.getApplicationName();
        try {
            // The boolean passed to TelecomUtil selects the self-managed account (true) or the
            // calling account (false). Each mode removes the other kind first, so a successful
            // change never leaves both registered.
            switch (mode) {
                case None:
                    TelecomUtil.unregisterPhoneAccount(context, true);
                    TelecomUtil.unregisterPhoneAccount(context, false);
                    break;
                case SelfManaged:
                    TelecomUtil.unregisterPhoneAccount(context, false);
                    if (!TelecomUtil.registerPhoneAccount(context, true, label))
                        throw new PhoneAccountException("Self-managed phone account refused");
                    break;
                case SystemManaged:
                    TelecomUtil.unregisterPhoneAccount(context, true);
                    if (!TelecomUtil.registerPhoneAccount(context, false, label))
                        throw new PhoneAccountException("Phone account refused");
                    break;
            }
        } catch (RuntimeException e) {
            throw new PhoneAccountException("Phone account change failed", e);
        }
        LOG.info("Phone account mode %s", mode);
    }

    @Override
    public void trySync() {
        final GuiContext context = GuiContext.peekInstance();
        // Without a GUI context there is no setting to read, so nothing changes.
        if (context == null)
            return;
        final String integration = context.callIntegrationMode.get();
        final PhoneAccountMode mode;
        // Any value other than managed or bestEffort, null included, maps to None.
        if ("managed".equals(integration))
            mode = PhoneAccountMode.SystemManaged;
        else if ("bestEffort".equals(integration))
            mode = PhoneAccountMode.SelfManaged;
        else
            mode = PhoneAccountMode.None;
        try {
            changePhoneAccountMode(mode);
        } catch (PhoneAccountException e) {
            LOG.warning("Phone account sync failed: %s", e.getMessage());
        }
    }
}
