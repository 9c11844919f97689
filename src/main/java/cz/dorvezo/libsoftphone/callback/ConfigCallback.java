package cz.dorvezo.libsoftphone.callback;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * Result of encrypting (backup) or decrypting (restore) the configuration.
 */
public interface ConfigCallback {
    /**
     * @param success whether the operation succeeded
     * @param error   a message when it failed, else null
     */
    @JNI
    void onResult(boolean success, @Nullable String error);
}
