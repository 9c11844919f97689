package cz.dorvezo.push;

import androidx.annotation.NonNull;

/**
 * Keeps the push token that lets incoming calls wake the app.
 */
public interface PushService {
    /** Asks the push provider for a (new) token. */
    void refreshPushToken();

    /** Takes a token received from the push provider. */
    void handleNewPushToken(@NonNull String token);
}
