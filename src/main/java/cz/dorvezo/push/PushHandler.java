package cz.dorvezo.push;

/**
 * Gets push tokens from a push provider.
 */
public interface PushHandler {
    /** Asks the provider for a token; the token arrives later through {@link PushService#handleNewPushToken}. */
    void requestToken();

    /** Whether the provider can be used on this device. */
    boolean isAvailable();

    /** Whether a token was received. */
    boolean gotPushToken();
}
