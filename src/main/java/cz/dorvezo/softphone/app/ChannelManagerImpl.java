/*
 * Creates the app's notification channels lazily. getChannelId calls ensureChannels before
 * returning an id, so the first id request on Android 8 or later registers every Channel value
 * with its name and importance. Later calls return at once because mCreated is set. Ids are built
 * from the enum constant's name, so renaming a constant changes its channel id.
 */
package cz.dorvezo.softphone.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.notification.channel.ChannelManager;

/**
 * Creates the app's notification channels (Android 8+) on first use.
 */
public class ChannelManagerImpl implements ChannelManager {
    private final Context mContext;
    /**
     * Set only after every channel was created; read and written inside the synchronized
     * ensureChannels.
     */
    private boolean mCreated;

    public ChannelManagerImpl(@NonNull Context context) {
        // Prefers the application context, so this long-lived manager does not hold on to an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Creates the channels that do not exist yet. */
    public synchronized void ensureChannels() {
        // Below API 26 channels do not exist, so nothing is done and mCreated stays false; the
        // cheap check simply repeats on each call.
        if (mCreated || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager mCreated stays false, so the next call tries again.
        if (manager == null)
            return;
        for (Channel channel : Channel.values()) {
            final NotificationChannel nc = new NotificationChannel(idOf(channel), mContext.getString(nameOf(channel)), importanceOf(channel));
            if (channel == Channel.OngoingCalls)
                nc.setSound(null, null);
            manager.createNotificationChannel(nc);
        }
        mCreated = true;
    }

    @NonNull
    @Override
    public String getChannelId(@NonNull Channel channel) {
        ensureChannels();
        return idOf(channel);
    }

    private static String idOf(Channel channel) {
        // For example, Channel.MissedCalls gives "cz.dorvezo.channel.MissedCalls".
        return "cz.dorvezo.channel." + channel.name();
    }

    private static int nameOf(Channel channel) {
        switch (channel) {
            case IncomingCalls:
                return R.string.notification_channel_incoming_calls;
            case OngoingCalls:
                return R.string.notification_channel_ongoing_calls;
            case MissedCalls:
                return R.string.notification_channel_missed_calls;
            case Messages:
                return R.string.notification_channel_messages;
            // Any channel not listed above gets the general name.
            default:
                return R.string.notification_channel_general;
        }
    }

    private static int importanceOf(Channel channel) {
        switch (channel) {
            case IncomingCalls:
            case Messages:
                return NotificationManager.IMPORTANCE_HIGH;
            case OngoingCalls:
                return NotificationManager.IMPORTANCE_LOW;
            // Channels not listed above, such as MissedCalls, get IMPORTANCE_DEFAULT.
            default:
                return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
