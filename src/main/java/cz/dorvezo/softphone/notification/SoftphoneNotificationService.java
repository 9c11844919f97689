package cz.dorvezo.softphone.notification;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

/**
 * The softphone's notifications: calls, missed calls and messages.
 */
public interface SoftphoneNotificationService {
    /** Group of the missed call notifications and their summary. */
    String MISSED_CALLS_GROUP_NAME = "cz.dorvezo.softphone.MISSED_CALLS";

    /** Cancels the notification of a type. */
    void cancelNotificationType(@NonNull NotificationEmitter.Type type);

    /** Shows (or replaces) the notification of a type with a text. */
    void showSimpleNotificationWithText(@NonNull Context context, @NonNull NotificationEmitter.Type type,
                                        @NonNull String text, @DrawableRes int icon);
}
