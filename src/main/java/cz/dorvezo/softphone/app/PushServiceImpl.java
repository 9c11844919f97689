/*
 * refreshPushToken only asks the push handler for a token. The token arrives later through
 * handleNewPushToken, which compares it with the token stored in the push SharedPreferences file
 * and asks the change detector about the configuration. It stores both and notifies only on a
 * difference. Each collaborator is looked up in Embryo and may be absent.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.push.PushService;
import cz.dorvezo.softphone.push.GoogleServicesJsonChangeDetector;
import cz.dorvezo.softphone.push.PushHandlerOwner;
import cz.dorvezo.softphone.push.PushLogProvider;
import cz.dorvezo.softphone.push.PushTokenChangeNotifier;
import cz.dorvezo.startup.Embryo;

/**
 * Keeps the push token: asks the push handler for one, remembers the last one received, and passes
 * a changed token (or any token after the push configuration changed) to the
 * {@link PushTokenChangeNotifier}.
 */
public class PushServiceImpl implements PushService {
    private static final Log LOG = PushLogProvider.createLog(PushServiceImpl.class);

    private static final String PREFS = "push";
    private static final String KEY_TOKEN = "token";

    @Override
    public void refreshPushToken() {
        if (!Embryo.hasService(PushHandlerOwner.class)) {
            LOG.warning("No push handler");
            return;
        }
        LOG.info("Refreshing the push token");
        Embryo.getService(PushHandlerOwner.class).getPushHandler().requestToken();
    }

    @Override
    public void handleNewPushToken(@NonNull String token) {
        // Empty tokens are ignored and leave the stored one in place.
        if (TextUtils.isEmpty(token))
            return;
        final String previous = getPushToken();
        final GoogleServicesJsonChangeDetector detector = Embryo.hasService(GoogleServicesJsonChangeDetector.class)
                ? Embryo.getService(GoogleServicesJsonChangeDetector.class) : null;
        // The check must run before remember(), which overwrites the stored project with the
        // current one.
        final boolean configChanged = detector != null && detector.hasChanged();
        prefs().edit().putString(KEY_TOKEN, token).apply();
        if (detector != null)
            detector.remember();
        // For the same token with a new configuration, the notifier is still called. A new token
        // always notifies. The same token with the same configuration returns here.
        if (token.equals(previous) && !configChanged) {
            LOG.debug("Push token unchanged");
            return;
        }
        LOG.info("New push token");
        // Without a notifier the token is stored but not passed on.
        if (Embryo.hasService(PushTokenChangeNotifier.class))
            Embryo.getService(PushTokenChangeNotifier.class).onPushTokenChanged(token);
    }

    /** The last token received, null when none. */
    @Nullable
    public String getPushToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    private static SharedPreferences prefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
