package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.push.PushLogProvider;
import cz.dorvezo.softphone.push.PushTokenChangeNotifier;

/**
 * Hands a new Firebase token to the engine as its {@code pushToken} setting, which the engine uses
 * when it registers accounts for push.
 */
public class FirebasePushTokenChangeNotifier implements PushTokenChangeNotifier {
    private static final Log LOG = PushLogProvider.createLog(FirebasePushTokenChangeNotifier.class);

    private final Preferences.Key<String> mPushToken = new Preferences.Key<>("pushToken");

    @Override
    public void onPushTokenChanged(@NonNull String token) {
        if (!Instance.isInitialized()) {
            LOG.warning("SDK not running; push token kept for later");
            return;
        }
        mPushToken.set(token);
        LOG.info("Push token handed to the engine");
    }
}
