package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

/**
 * Passes a changed push token on to where it is registered.
 */
public interface PushTokenChangeNotifier {
    void onPushTokenChanged(@NonNull String token);
}
