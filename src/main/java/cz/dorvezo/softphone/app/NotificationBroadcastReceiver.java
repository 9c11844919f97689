/*
 * Handles taps on notification actions: declining an incoming call, hanging up calls, replying to
 * messages, and marking messages or missed calls read. onReceive ignores everything until the
 * softphone Instance is initialized and then routes on the intent action. Call actions go through
 * Instance, while message and badge actions go through services obtained from Embryo. A reply
 * posts a MessageEvent on its stream and then shows a sent or failure notice, while a reply
 * without text reopens HomeActivity on that stream.
 */
package cz.dorvezo.softphone.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;
import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_DECLINE_INCOMING_CALL = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_HANG_UP_ONGOING_CALL = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";

    public static final String ACTION_MESSAGE_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";
    public static final String ACTION_MESSAGE_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
    public static final String EXTRA_MESSAGE_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";

    public static final String ACTION_MISSED_CALL_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ";

    public static final String EXTRA_NOTIFICATION_ID = "cz.dorvezo.gui.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_ACCOUNT_ID = "cz.dorvezo.gui.EXTRA_ACCOUNT_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Instance.isInitialized()) return;
        // A single reject reason of type User is built up front; only the decline branch uses it.
        Call.RejectReason reason = new Call.RejectReason("Notification action click", Call.RejectReason.Type.User);
        if (intent.getAction().equals(ACTION_DECLINE_INCOMING_CALL)) {
            // An eventId of -1 means the extra is missing; an id that matches no conference call
            // is ignored.
            long eventId = intent.getLongExtra("eventId", -1);
            if (eventId == -1) return;
            InstanceExt.Calls.Conferences.filterCallById(eventId)
                    .ifPresent(event -> Instance.Calls.rejectIncomingEverywhere(event, reason));
        } else if (intent.getAction().equals(ACTION_HANG_UP_ONGOING_CALL)) {
            // Hangs up every call in every conference, not only the call that the notification was
            // about.
            InstanceExt.Calls.Conferences.forEachCall((conference, call) ->
                    Instance.Calls.hangup(call, "Notification action click"));
        } else if (intent.getAction().contains(ACTION_MESSAGE_REPLY)) {
            handleMessageReply(context, intent);
        } else if (intent.getAction().contains(ACTION_MESSAGE_MARK_AS_READ)) {
            handleMessageRead(intent);
        } else if (intent.getAction().contains(ACTION_MISSED_CALL_MARK_AS_READ)) {
            handleMissedCallRead(intent);
        }
    }

    private void handleMissedCallRead(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;

        final NotificationManager notificationManager = Objects.requireNonNull(
                (NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE));
        final SoftphoneNotificationService notificationService = Embryo.getService(SoftphoneNotificationService.class);
        final BadgeService badgeService = Embryo.getService(BadgeService.class);

        // The missed-call summary type clears the whole calls badge; any other type decrements the
        // badge of the account in EXTRA_ACCOUNT_ID, and this step is skipped when no account is
        // given.
        NotificationEmitter.Type notificationType = extras.getParcelable(EXTRA_NOTIFICATION_ID);
        if (notificationType == NotificationType.MissedCall) {
            badgeService.clearCount(new BadgeChannel.Calls().getAddress());
        } else {
            String accountId = extras.getString(EXTRA_ACCOUNT_ID);
            if (accountId != null)
                badgeService.decrement(new BadgeChannel.Calls(accountId).getAddress());
        }

        notificationService.cancelNotificationType(notificationType);

        // have we canceled last grouped missed call notification?
        // if yes, then cancel the missed calls summary notification
        int missedCallNotificationCount = (int)Arrays.stream(notificationManager.getActiveNotifications())
                .filter(sbn -> Objects.equals(sbn.getNotification().getGroup(), SoftphoneNotificationService.MISSED_CALLS_GROUP_NAME))
                .count();
        // The count is taken right after cancelNotificationType; a count of exactly 1 is taken to
        // mean that only the summary is left in the group.
        if (missedCallNotificationCount == 1) {
            notificationService.cancelNotificationType(NotificationType.MissedCall);
        }
    }

    private void handleMessageRead(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // Here streamKey holds a list of stream keys, while the reply action reads it as a single
        // string.
        ArrayList<String> keys = extras.getStringArrayList("streamKey");
        if (keys == null) return;
        Embryo.getService(MessageHandler.class).markMessagesRead(keys);
    }

    private void handleMessageReply(Context context, Intent intent) {
        SoftphoneNotificationService notificationService = Embryo.getService(SoftphoneNotificationService.class);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            notifyReplyFailed(context, notificationService);
            return;
        }

        String streamId = extras.getString("streamKey");
        NotificationEmitter.Type notificationType = extras.getParcelable(EXTRA_NOTIFICATION_ID);
        if (streamId == null || notificationType == null) {
            notifyReplyFailed(context, notificationService);
            return;
        }

        // Results are null when the action was fired without inline input; in that case, or when
        // the text is absent, the conversation reopens in HomeActivity instead of a message being
        // sent.
        Bundle remoteInputResult = RemoteInput.getResultsFromIntent(intent);
        CharSequence message = remoteInputResult == null ? null
                : remoteInputResult.getCharSequence(EXTRA_MESSAGE_REPLY_TEXT);

        if (message == null) {
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            Intent reopenIntent = new Intent(context, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setAction(HomeActivity.ACTION_MESSAGE)
                    .putExtra("streamKey", streamId);
            context.startActivity(reopenIntent);
            return;
        }

        // The stream is marked read before it is loaded, so this happens even when loading fails
        // and the reply is reported as failed.
        Embryo.getService(MessageHandler.class).markMessagesRead(streamId);

        EventStream stream = EventStream.load(streamId);
        if (stream == null) {
            notifyReplyFailed(context, notificationService);
            return;
        }

        MessageEvent event = new MessageEvent();
        event.setStream(stream);
        event.setBody(message.toString());

        int result = Instance.Events.post(event);
        String replyMessage = AndroidUtil.getResources().getString(R.string.message_sent);
        // Any nonzero post result picks the matching error text from MessageUtil and keeps the
        // body as a draft; otherwise the sent text stays.
        if (result != 0) {
            replyMessage = MessageUtil.getMessageForPostResult(result);
            Instance.Events.saveDraft(event);
        }
        notificationService.showSimpleNotificationWithText(context, notificationType, replyMessage, R.drawable.ic_message_black_24px);
    }

    private void notifyReplyFailed(Context context, SoftphoneNotificationService notificationService) {
        // Failures before posting use the BroadcastFail type instead of the message's own type,
        // which may not be known at that point.
        notificationService.showSimpleNotificationWithText(context, NotificationType.BroadcastFail,
                AndroidUtil.getResources().getString(R.string.message_send_failed), R.drawable.ic_message_black_24px);
    }

    public static void closeTray(Context context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS is sent only up to Android 11 (API 30), because later
        // releases restrict it for apps, so nothing is sent there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
