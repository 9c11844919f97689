/*
 * Gives every caller the same FirebasePushHandler, created on the first call.
 */
package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;

import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.push.PushHandlerOwner;

/**
 * Owns the Firebase push handler (made on first use).
 */
public class FirebasePushHandlerOwner implements PushHandlerOwner {
    private PushHandler mHandler;

    @NonNull
    @Override
    public synchronized PushHandler getPushHandler() {
        // Synchronization keeps concurrent first calls from each creating a handler.
        if (mHandler == null)
            mHandler = new FirebasePushHandler();
        return mHandler;
    }
}
