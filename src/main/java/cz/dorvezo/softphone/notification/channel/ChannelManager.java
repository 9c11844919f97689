package cz.dorvezo.softphone.notification.channel;

import androidx.annotation.NonNull;

/**
 * The notification channels of the app.
 */
public interface ChannelManager {
    /** A notification channel. */
    enum Channel {
        IncomingCalls,
        OngoingCalls,
        MissedCalls,
        Messages,
        General
    }

    /** The id of a channel, created if needed. */
    @NonNull
    String getChannelId(@NonNull Channel channel);
}
