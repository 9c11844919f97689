package cz.dorvezo.softphone.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.notification.NotificationsChannelsService;

/**
 * Reads the user's notification settings of the app and its channels.
 */
public class NotificationsChannelsServiceImpl implements NotificationsChannelsService {
    @Override
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(AndroidUtil.getApplicationContext()).areNotificationsEnabled();
    }

    @Override
    public boolean isChannelEnabled(@NonNull String channelId) {
        if (!areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return true;
        final NotificationManager manager = (NotificationManager) AndroidUtil.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(channelId);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
