package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;

/**
 * Watches the phone's own (GSM) calls while enabled: when a GSM call is answered during a SIP
 * call, the SIP calls are hung up when the setting {@code gsmCallInterruptionBehavior} is
 * "hangup"; otherwise they are kept.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(IncomingGsmCallReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) || !Instance.isInitialized())
            return;
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        LOG.info("GSM call state %s", state);
        if (!TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) || Instance.Calls.getNonTerminalCount() <= 0)
            return;
        final String behavior = GuiContext.instance().gsmCallInterruptionBehavior.get();
        if ("hangup".equals(behavior)) {
            InstanceExt.Calls.Conferences.forEachCall((conference, call) ->
                    Instance.Calls.hangup(call, "GSM call answered"));
        } else {
            LOG.info("SIP calls kept (%s)", behavior);
        }
    }
}
