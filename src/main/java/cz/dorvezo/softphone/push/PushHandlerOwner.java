package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import cz.dorvezo.push.PushHandler;

/**
 * Owns the app's push handler.
 */
public interface PushHandlerOwner {
    @NonNull
    PushHandler getPushHandler();
}
