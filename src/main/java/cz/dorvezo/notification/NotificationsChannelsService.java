package cz.dorvezo.notification;

import androidx.annotation.NonNull;

/**
 * Whether the user lets the app post notifications.
 */
public interface NotificationsChannelsService {
    /** Whether notifications of the app are allowed at all. */
    boolean areNotificationsEnabled();

    /** Whether a channel exists and is not blocked (and notifications are allowed). */
    boolean isChannelEnabled(@NonNull String channelId);
}
