/*
 * Robolectric tests that make the engine stub report an incoming call, an answered call, a message
 * or a missed call, then find the notification the app posted and fire its action PendingIntents.
 * They then check what each action changed: call states, message attributes, badge counts, the
 * notification itself and the activities started. Each test first signs in at the home screen,
 * then drives the stub, then idles the main looper so the notification is posted before anything
 * reads it. shown() and missedCallNotifications() query the platform NotificationManager, and
 * fire() sends an action and drains the looper. The last test checks that the push incoming-calls
 * mode falls back to keepAwake when the home screen starts in this environment.
 */
package cz.dorvezo.softphone.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.RemoteInput;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notifications the app posts on engine reports, their actions, and push. */
public class NotificationActionsTest extends AppTestCase {

    private NotificationManager manager() {
        return context.getSystemService(NotificationManager.class);
    }

    /** The shown notification of the type (not a group summary), or null. */
    private Notification shown(NotificationType type) {
        for (StatusBarNotification n : manager().getActiveNotifications()) {
            // Matching on the type's notification id alone could return a group summary, so
            // summaries are skipped and the returned notification is the one whose actions the
            // tests fire.
            if (n.getId() == type.getNotificationId() && !n.getNotification().isGroupSummary()) {
                return n.getNotification();
            }
        }
        return null;
    }

    private long missedCallNotifications() {
        // Counts every active notification in the missed-calls group, a summary included, so a
        // single missed call can count as 2.
        return java.util.Arrays.stream(manager().getActiveNotifications()).filter(n -> SoftphoneNotificationService
                .MISSED_CALLS_GROUP_NAME.equals(n.getNotification().getGroup())).count();
    }

    private void fire(PendingIntent intent, Intent fillIn) throws Exception {
        // The fill-in intent may be null; when given, it is merged into the action's intent, which
        // is how the inline reply text reaches the receiver.
        intent.send(context, 0, fillIn);
        // Idling runs the receiver's work queued on the main thread, so the assertions that follow
        // see its effects.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void incomingCallIsDeclinedFromItsNotification() throws Exception {
        home("alice@acme", "wonderland");
        CallEvent call = Engine.simulateIncomingCall("+420601123456");
        // Without idling, the notification for the simulated call is not yet posted and shown()
        // would return null.
        ShadowLooper.idleMainLooper();
        // The first action of the incoming-call notification declines the call: the stub records
        // IncomingRejected and the notification is removed.
        fire(shown(NotificationType.IncomingCall).actions[0].actionIntent, null);
        assertEquals(Call.State.IncomingRejected, Engine.callStates.get(call.getEventId()));
        assertNull(shown(NotificationType.IncomingCall));
    }

    @Test
    public void everyOngoingCallIsHungUpFromTheNotification() throws Exception {
        home("alice@acme", "wonderland");
        CallEvent first = Engine.simulateIncomingCall("+420601123456");
        CallEvent second = Engine.simulateIncomingCall("+420601654321");
        Engine.setCallState(first, Call.State.IncomingAnswered);
        // Both calls are answered, yet a single ongoing-call notification exists, and its first
        // action must end both calls.
        Engine.setCallState(second, Call.State.IncomingAnswered);
        ShadowLooper.idleMainLooper();
        fire(shown(NotificationType.OngoingCall).actions[0].actionIntent, null);
        assertEquals(Call.State.Terminated, Engine.callStates.get(first.getEventId()));
        assertEquals(Call.State.Terminated, Engine.callStates.get(second.getEventId()));
    }

    @Test
    public void messageNotificationMarksReadAndRepliesWithAndWithoutText() throws Exception {
        home("alice@acme", "wonderland");
        MessageEvent incoming = Engine.simulateIncomingMessage("+420601123456", "Lunch?");
        ShadowLooper.idleMainLooper();
        // The actions are read once and reused after the notification is replaced, so index 1
        // marks the message read and index 0 replies.
        Notification.Action[] actions = shown(NotificationType.Message).actions;
        fire(actions[1].actionIntent, null);
        assertEquals("1", incoming.getAttribute("read"));
        assertNull(shown(NotificationType.Message));

        Intent text = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(NotificationBroadcastReceiver.EXTRA_MESSAGE_REPLY_TEXT, "Sure");
        // Packs "Sure" into the fill-in intent under the reply key, the same form an inline reply
        // field produces.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(
                NotificationBroadcastReceiver.EXTRA_MESSAGE_REPLY_TEXT).build()}, text, results);
        fire(actions[0].actionIntent, text);
        MessageEvent[] stream = Instance.Events.fetchMessages(incoming.getStreamKey());
        // Index 1 because index 0 of the stream is the incoming "Lunch?".
        assertEquals("Sure", stream[1].getBody());
        assertEquals(MessageEvent.RESULT_SENT, stream[1].getResult());
        // After a reply the message notification stays, and its text becomes the sent
        // confirmation.
        assertEquals(context.getString(R.string.message_sent),
                shown(NotificationType.Message).extras.getString(Notification.EXTRA_TEXT));

        // A reply fired without text opens the app instead: the home activity starts and goes on
        // to the conversation of the incoming message.
        fire(actions[0].actionIntent, null);
        HomeActivity home = (HomeActivity) start(shadowOf((Application) context).getNextStartedActivity());
        assertEquals(incoming.getStreamKey(), ((MessageDetailActivity) next(home)).getEventStream().key);
    }

    @Test
    public void missedCallMarkedReadLosesItsNotificationAndBadge() throws Exception {
        home("alice@acme", "wonderland");
        CallEvent call = Engine.simulateIncomingCall("+420601123456");
        Engine.setCallState(call, Call.State.IncomingMissed);
        ShadowLooper.idleMainLooper();
        BadgeService badges = Embryo.getService(BadgeService.class);
        assertEquals(1, badges.getCount(new BadgeChannel.Calls().getAddress()));
        // One missed call gives a badge count of 1, yet the missed-calls group holds two active
        // notifications.
        assertEquals(2, missedCallNotifications());

        // The first action marks the call read, which clears both the badge and every notification
        // of the group.
        fire(shown(NotificationType.MissedCall).actions[0].actionIntent, null);
        assertEquals(0, badges.getCount(new BadgeChannel.Calls().getAddress()));
        assertEquals(0, missedCallNotifications());
    }

    @Test
    public void withoutPlayServicesPushModeFallsBackToKeepAwake() throws Exception {
        home("alice@acme", "wonderland");
        Engine.setPreference("incomingCallsMode", "push");
        start(new Intent(context, HomeActivity.class));
        // Starting the home activity replaces the push preference with keepAwake.
        assertEquals("keepAwake", Engine.getPreference("incomingCallsMode"));
    }
}
