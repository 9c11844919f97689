/*
 * Fixed notification kinds, each tied to a numeric notification id and a channel and posted
 * without a tag, so a new post of the same kind replaces the one shown. As Parcelable values, the
 * constants can travel in intent extras; each is written as its name and read back through
 * valueOf.
 */
package cz.dorvezo.softphone.notification;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

/**
 * The app's notifications of which only one is shown at a time. {@link #MissedCall} is the missed
 * calls group summary.
 */
public enum NotificationType implements NotificationEmitter.Type {
    IncomingCall(1, ChannelManager.Channel.IncomingCalls),
    OngoingCall(2, ChannelManager.Channel.OngoingCalls),
    MissedCall(3, ChannelManager.Channel.MissedCalls),
    Message(4, ChannelManager.Channel.Messages),
    /**
     * Shares the Messages channel with Message but has its own id, so the two never replace each
     * other.
     */
    BroadcastFail(5, ChannelManager.Channel.Messages);

    private final int mId;
    private final ChannelManager.Channel mChannel;

    NotificationType(int id, ChannelManager.Channel channel) {
        mId = id;
        mChannel = channel;
    }

    @Override
    public int getNotificationId() {
        return mId;
    }

    @Nullable
    @Override
    public String getNotificationTag() {
        // Without a tag the id alone identifies the notification, unlike EventType, which uses its
        // key as the tag.
        return null;
    }

    @NonNull
    @Override
    public ChannelManager.Channel getChannel() {
        return mChannel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the name is stored, so reading back depends on a constant with that exact name
        // still existing.
        dest.writeString(name());
    }

    /** Reads back the constant itself, so read-back types compare with ==. */
    public static final Creator<NotificationType> CREATOR = new Creator<NotificationType>() {
        @Override
        public NotificationType createFromParcel(Parcel in) {
            // valueOf returns the existing constant, which is why == works on the result; an
            // unknown or null name throws.
            return NotificationType.valueOf(in.readString());
        }

        @Override
        public NotificationType[] newArray(int size) {
            return new NotificationType[size];
        }
    };
}
