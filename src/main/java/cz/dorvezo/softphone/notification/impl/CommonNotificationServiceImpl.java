/*
 * Listens to the engine's call-state and event changes and turns them into notifications through
 * one NotificationEmitter. The constructor takes the registered ChannelManager or builds one,
 * marks every message already present as known, and only then registers itself for callbacks.
 * onCallStateChanged maps each call state to showing or cancelling the incoming, ongoing and
 * missed call notifications. onEventsChanged scans each message stream and keeps at most one
 * message notification per stream. The two sets carry state between callbacks: which message ids
 * were already seen and which streams have a notification shown.
 */
package cz.dorvezo.softphone.notification.impl;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.notification.GuiNotificationService;
import cz.dorvezo.softphone.app.ChannelManagerImpl;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.startup.Embryo;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's notification service. It follows the engine's call reports: an incoming call shows a
 * notification with Decline, an established call one with Hang up, a missed call joins the missed
 * calls group; the notifications go when the calls end. New unread incoming messages get a
 * notification with Reply and Mark as read.
 */
public class CommonNotificationServiceImpl implements SoftphoneNotificationService, ChimeNotificationService,
        GuiNotificationService, Listeners.OnCallStateChanged, Listeners.OnEventsChanged {
    private static final Log LOG = new Log(CommonNotificationServiceImpl.class);

    private final NotificationEmitter mEmitter;
    /** Messages already notified (or there before this service started). */
    private final Set<Long> mKnownMessages = new HashSet<>();
    /** Streams with a message notification shown. */
    private final Set<String> mNotifiedStreams = new HashSet<>();

    public CommonNotificationServiceImpl() {
        final Context context = AndroidUtil.getApplicationContext();
        // A registered ChannelManager service is used when there is one; otherwise a new instance
        // is built from the application context.
        final ChannelManager channelManager = Embryo.hasService(ChannelManager.class)
                ? Embryo.getService(ChannelManager.class) : new ChannelManagerImpl(context);
        mEmitter = new NotificationEmitter(context, channelManager);
        final MessageHandler messages = messageHandler();
        if (messages != null) {
            // Every message that exists now is marked known, read or not, so old unread messages
            // never produce a notification later.
            for (String key : messages.getStreamKeys()) {
                for (MessageEvent message : messages.getMessages(key))
                    mKnownMessages.add(message.getEventId());
            }
        }
        // Registered after the known set is filled, so callbacks start from that set.
        Listeners.add(this);
    }

    @Nullable
    private static MessageHandler messageHandler() {
        // A lookup that throws is treated like a missing handler, and callers then skip all
        // message work.
        try {
            return Embryo.hasService(MessageHandler.class) ? Embryo.getService(MessageHandler.class) : null;
        } catch (RuntimeException e) {
            LOG.warning("No message handler: %s", e);
            return null;
        }
    }

    /**
     * New unread incoming messages get a notification (one per stream, the latest message); a
     * stream whose messages were all read loses its notification.
     */
    @Override
    public void onEventsChanged() {
        final MessageHandler messages = messageHandler();
        if (messages == null)
            return;
        for (String key : messages.getStreamKeys()) {
            MessageEvent latest = null;
            boolean unread = false;
            for (MessageEvent message : messages.getMessages(key)) {
                // Outgoing and already read messages are neither counted as unread nor added to
                // the known set.
                if (message.getDirection() != Event.DIRECTION_INCOMING || !messages.isUnread(message))
                    continue;
                unread = true;
                // add returns false for an id already seen, so latest ends as the last new unread
                // message in iteration order. Example: unread ids 7 (known), 9 and 10 (new) give
                // latest 10 and one notification for it; a later call with no new ids leaves
                // latest null but unread true, so that notification stays.
                if (mKnownMessages.add(message.getEventId()))
                    latest = message;
            }
            if (latest != null) {
                final String body = latest.getBody();
                // A null body becomes empty text. The stream key is the tag, so a newer message
                // replaces the stream's earlier notification.
                mEmitter.showMessage(key, remoteOf(latest), body != null ? body : "");
                mNotifiedStreams.add(key);
            } else if (!unread && mNotifiedStreams.remove(key)) {
                mEmitter.cancel(new NotificationEmitter.EventType(NotificationType.Message, key));
            }
        }
    }

    @Override
    public void cancelNotificationType(@NonNull NotificationEmitter.Type type) {
        mEmitter.cancel(type);
    }

    @Override
    public void showSimpleNotificationWithText(@NonNull Context context, @NonNull NotificationEmitter.Type type,
                                               @NonNull String text, @DrawableRes int icon) {
        // Posted with no title; the type decides the id, tag and channel.
        mEmitter.showText(type, null, text, icon);
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        // A report with no event or no state is ignored.
        if (event == null || state == null)
            return;
        final String remote = remoteOf(event);
        switch (state) {
            case IncomingRinging:
            case IncomingTrying:
                // IncomingCall has a fixed id and no tag, so a second ringing call replaces the
                // first call's notification.
                mEmitter.showIncomingCall(event.getEventId(), remote);
                break;
            case IncomingAnswered:
            case Established:
                // The incoming notification is removed before the ongoing one is posted.
                mEmitter.cancel(NotificationType.IncomingCall);
                mEmitter.showOngoingCall(remote);
                break;
            case IncomingMissed: {
                // Counted for the default account, which "Mark as read" on this call decrements.
                final String accountId = Instance.Registration.getDefaultAccountId();
                // Without a BadgeService the badge is skipped, but the missed call notification is
                // still posted.
                if (Embryo.hasService(BadgeService.class))
                    Embryo.getService(BadgeService.class).increment(new BadgeChannel.Calls(accountId).getAddress());
                mEmitter.cancel(NotificationType.IncomingCall);
                mEmitter.showMissedCall(event.getEventId(), accountId, remote);
                break;
            }
            default:
                // Non-terminal states not listed above leave the notifications as they are.
                if (state.isTerminal()) {
                    mEmitter.cancel(NotificationType.IncomingCall);
                    // The ongoing notification stays while any other call is still non-terminal;
                    // for example, when one of two calls ends and the count is 1, it is kept.
                    if (Instance.Calls.getNonTerminalCount() <= 0)
                        mEmitter.cancel(NotificationType.OngoingCall);
                }
                break;
        }
    }

    @NonNull
    private static String remoteOf(@NonNull Event event) {
        // A missing user or URI, or any runtime failure while reading them, yields an empty
        // string, so callers always get non-null text.
        try {
            final RemoteUser user = event.getRemoteUser();
            final String uri = user == null ? null : user.getTransportUri();
            return uri == null ? "" : uri;
        } catch (RuntimeException e) {
            LOG.warning("No remote user: %s", e);
            return "";
        }
    }
}
