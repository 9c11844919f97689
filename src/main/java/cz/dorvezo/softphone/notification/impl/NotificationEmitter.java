/*
 * Builds each kind of notification with NotificationCompat and posts it through the system
 * NotificationManager under a Type's tag and id, so a later post with the same pair replaces the
 * earlier one and cancel removes it. Action buttons are broadcast PendingIntents aimed at
 * NotificationBroadcastReceiver. For missed calls and messages the action string gets the event id
 * or stream key appended, and the action's hash becomes the request code, so intents for different
 * calls or streams stay separate PendingIntents with their own extras. Taps open HomeActivity. A
 * post that the system refuses is logged and dropped.
 */
package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.channel.ChannelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Builds and posts the app's notifications, with the actions that {@link NotificationBroadcastReceiver}
 * handles.
 */
public class NotificationEmitter {
    private static final Log LOG = new Log(NotificationEmitter.class);

    /**
     * A kind of notification: its id, tag and channel. Parcelable so it can travel in an action's
     * intent; a read-back enum constant is the constant itself.
     */
    public interface Type extends Parcelable {
        /** Notification id. */
        int getNotificationId();

        /** Notification tag, null for none. */
        @Nullable
        String getNotificationTag();

        /** Channel the notification is posted in. */
        @NonNull
        ChannelManager.Channel getChannel();
    }

    /**
     * One notification of a {@link NotificationType} for one event (e.g. one missed call); the
     * event id is its tag.
     */
    public static final class EventType implements Type {
        public final NotificationType base;
        /**
         * Never null when built through the constructor or CREATOR; equals depends on that.
         */
        public final String key;

        public EventType(@NonNull NotificationType base, @NonNull String key) {
            this.base = base;
            this.key = key;
        }

        @Override
        public int getNotificationId() {
            return base.getNotificationId();
        }

        @Nullable
        @Override
        public String getNotificationTag() {
            // The key is the tag, so several notifications of one base share its id but differ by
            // tag; missed call event 42 gets id 3 and tag "42".
            return key;
        }

        @NonNull
        @Override
        public ChannelManager.Channel getChannel() {
            return base.getChannel();
        }

        @Override
        public boolean equals(Object o) {
            // Enum constants are singletons, so base can be compared with ==; the key is compared
            // by value.
            return o instanceof EventType && ((EventType) o).base == base && ((EventType) o).key.equals(key);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal types hash alike.
            return Objects.hash(base, key);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(base.name());
            dest.writeString(key);
        }

        public static final Creator<EventType> CREATOR = new Creator<EventType>() {
            @Override
            public EventType createFromParcel(Parcel in) {
                // A parcel without a key fails here instead of producing an EventType with a null
                // key, which equals would not handle.
                return new EventType(NotificationType.valueOf(in.readString()), Objects.requireNonNull(in.readString()));
            }

            @Override
            public EventType[] newArray(int size) {
                return new EventType[size];
            }
        };
    }

    private final Context mContext;
    private final ChannelManager mChannelManager;

    public NotificationEmitter(@NonNull Context context, @NonNull ChannelManager channelManager) {
        // The application context is preferred so the emitter does not hold on to an Activity; the
        // given context is used only when that returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mChannelManager = channelManager;
    }

    private NotificationCompat.Builder builder(@NonNull Type type, @DrawableRes int icon) {
        // The channel id is fetched on each build, and the ChannelManager creates the channel when
        // it is needed.
        return new NotificationCompat.Builder(mContext, mChannelManager.getChannelId(type.getChannel()))
                .setSmallIcon(icon)
                .setContentIntent(openHome(null));
    }

    /** Posts a notification with a title and text. */
    public void showText(@NonNull Type type, @Nullable String title, @NonNull String text, @DrawableRes int icon) {
        final NotificationCompat.Builder b = builder(type, icon)
                .setContentText(text)
                .setAutoCancel(true);
        if (title != null)
            b.setContentTitle(title);
        post(type, b.build());
    }

    /** Posts the incoming call notification with a Decline action. */
    public void showIncomingCall(long eventId, @NonNull String caller) {
        // The plain enum type has no tag, so only one incoming call notification exists at a time.
        final Type type = NotificationType.IncomingCall;
        // Ongoing, so the user cannot swipe it away; it goes only through cancel.
        final NotificationCompat.Builder b = builder(type, R.drawable.ic_call_black_24px)
                .setContentTitle(mContext.getString(R.string.notification_incoming_call))
                .setContentText(caller)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .addAction(0, mContext.getString(R.string.notification_decline),
                        broadcast(new Intent(NotificationBroadcastReceiver.ACTION_DECLINE_INCOMING_CALL)
                                .putExtra("eventId", eventId), false));
        // The Decline action string is the same for every call, so its PendingIntent is shared and
        // FLAG_UPDATE_CURRENT swaps in the newest call's eventId.
        post(type, b.build());
    }

    /** Posts the ongoing call notification with a Hang up action. */
    public void showOngoingCall(@NonNull String remote) {
        final Type type = NotificationType.OngoingCall;
        final NotificationCompat.Builder b = builder(type, R.drawable.ic_call_black_24px)
                .setContentTitle(mContext.getString(R.string.notification_ongoing_call))
                .setContentText(remote)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .addAction(0, mContext.getString(R.string.notification_hang_up),
                        broadcast(new Intent(NotificationBroadcastReceiver.ACTION_HANG_UP_ONGOING_CALL), false));
        post(type, b.build());
    }

    /**
     * Posts one missed call in the missed calls group (with a Mark as read action) and the group's
     * summary.
     */
    public void showMissedCall(long eventId, @Nullable String accountId, @NonNull String caller) {
        // One notification per call: id 3 with the event id as tag. The group summary uses
        // MissedCall with no tag, so it is a separate notification with the same id.
        final EventType type = new EventType(NotificationType.MissedCall, String.valueOf(eventId));
        // The action is suffixed with the event id (for call 42, the base action plus ".42"), so
        // each call's Mark as read intent stays separate; it carries this call's EventType and
        // account id.
        final Intent read = new Intent(NotificationBroadcastReceiver.ACTION_MISSED_CALL_MARK_AS_READ + "." + eventId)
                .putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, type)
                .putExtra(NotificationBroadcastReceiver.EXTRA_ACCOUNT_ID, accountId);
        final NotificationCompat.Builder b = builder(type, R.drawable.ic_call_missed_black_24px)
                .setContentTitle(mContext.getString(R.string.notification_missed_call))
                .setContentText(caller)
                .setAutoCancel(true)
                .setGroup(SoftphoneNotificationService.MISSED_CALLS_GROUP_NAME)
                .setContentIntent(PendingIntent.getActivity(mContext, 0,
                        new Intent(mContext, HomeActivity.class).setAction(HomeActivity.ACTION_MISSED_CALL)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, mContext.getString(R.string.notification_mark_as_read), broadcast(read, false));
        post(type, b.build());

        // The summary is posted again with each missed call and groups the per-call notifications
        // under it.
        final Type summaryType = NotificationType.MissedCall;
        final Intent readAll = new Intent(NotificationBroadcastReceiver.ACTION_MISSED_CALL_MARK_AS_READ)
                .putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, summaryType);
        final NotificationCompat.Builder summary = builder(summaryType, R.drawable.ic_call_missed_black_24px)
                .setContentTitle(mContext.getString(R.string.notification_missed_calls))
                .setAutoCancel(true)
                .setGroup(SoftphoneNotificationService.MISSED_CALLS_GROUP_NAME)
                .setGroupSummary(true)
                .setDeleteIntent(broadcast(readAll, false));
        post(summaryType, summary.build());
    }

    /**
     * Posts a message notification with inline Reply and Mark as read actions.
     */
    public void showMessage(@NonNull String streamKey, @NonNull String sender, @NonNull String body) {
        // The stream key is the tag, so each stream has at most one message notification.
        final EventType type = new EventType(NotificationType.Message, streamKey);
        // The typed reply is stored in the result under EXTRA_MESSAGE_REPLY_TEXT.
        final RemoteInput remoteInput = new RemoteInput.Builder(NotificationBroadcastReceiver.EXTRA_MESSAGE_REPLY_TEXT)
                .setLabel(mContext.getString(R.string.notification_reply))
                .build();
        // Suffixed with the stream key so each stream's reply intent is a separate PendingIntent;
        // it carries the stream key as a plain string plus this notification's type.
        final Intent reply = new Intent(NotificationBroadcastReceiver.ACTION_MESSAGE_REPLY + "." + streamKey)
                .putExtra("streamKey", streamKey)
                .putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, type);
        final Intent read = new Intent(NotificationBroadcastReceiver.ACTION_MESSAGE_MARK_AS_READ + "." + streamKey)
                .putStringArrayListExtra("streamKey", new ArrayList<>(Collections.singletonList(streamKey)));
        final NotificationCompat.Builder b = builder(type, R.drawable.ic_message_black_24px)
                .setContentTitle(sender)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, streamKey.hashCode(),
                        new Intent(mContext, HomeActivity.class).setAction(HomeActivity.ACTION_MESSAGE)
                                .putExtra("streamKey", streamKey).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(new NotificationCompat.Action.Builder(0, mContext.getString(R.string.notification_reply),
                        broadcast(reply, true)).addRemoteInput(remoteInput).build())
                .addAction(0, mContext.getString(R.string.notification_mark_as_read), broadcast(read, false));
        post(type, b.build());
    }

    /** Cancels the notification of a type. */
    public void cancel(@NonNull Type type) {
        // Uses the same tag and id pair as post, so an EventType must have an equal base and key
        // to cancel the matching notification.
        NotificationManagerCompat.from(mContext).cancel(type.getNotificationTag(), type.getNotificationId());
    }

    private PendingIntent broadcast(@NonNull Intent intent, boolean mutable) {
        // An explicit component, so the broadcast goes to the app's own receiver.
        intent.setClass(mContext, NotificationBroadcastReceiver.class);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        // The request code is the action's hash, and Objects.hashCode gives 0 for a null action.
        return PendingIntent.getBroadcast(mContext, Objects.hashCode(intent.getAction()), intent, flags);
    }

    private PendingIntent openHome(@Nullable String action) {
        final Intent intent = new Intent(mContext, HomeActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with a null action, so every default tap target is the same
        // PendingIntent.
        return PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void post(@NonNull Type type, @NonNull Notification notification) {
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is posted and nothing is reported.
        if (manager == null)
            return;
        try {
            manager.notify(type.getNotificationTag(), type.getNotificationId(), notification);
        } catch (SecurityException e) {
            // A SecurityException, for example when the app may not post notifications, is logged
            // instead of thrown, so callers carry on.
            LOG.warning("Notifications not permitted: %s", e);
        }
    }
}
