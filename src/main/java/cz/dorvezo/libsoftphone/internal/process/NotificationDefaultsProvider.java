package cz.dorvezo.libsoftphone.internal.process;

import androidx.annotation.NonNull;

/**
 * The id and channel of the ongoing notification that keeps SDK services in the foreground.
 */
public interface NotificationDefaultsProvider {
    int getNotificationId();

    @NonNull
    String getChannelId();

    /**
     * The user-visible name of the default channel.
     */
    @NonNull
    CharSequence getChannelName();
}
