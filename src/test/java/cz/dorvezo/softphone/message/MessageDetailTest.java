package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the conversation screen, opened from the notification of a message that came in. */
public class MessageDetailTest extends AppTestCase {

    private MessageDetailActivity mDetail;
    private ListView mList;

    private void openIncomingConversation() throws Exception {
        home("alice@acme", "wonderland");
        Engine.simulateIncomingMessage("+420601123456", "Hello Alice");
        ShadowLooper.idleMainLooper();
        Notification notification = null;
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == NotificationType.Message.getNotificationId()) {
                notification = n.getNotification();
            }
        }
        mDetail = (MessageDetailActivity) next(start(shadowOf(notification.contentIntent).getSavedIntent()));
        mList = mDetail.findViewById(R.id.message_detail_list);
    }

    private void send(String text) {
        ((EditText) mDetail.findViewById(R.id.message_detail_text)).setText(text);
        mDetail.findViewById(R.id.message_detail_send).performClick();
        ShadowLooper.idleMainLooper();
    }

    private MessageEvent message(int position) {
        return (MessageEvent) mList.getAdapter().getItem(position);
    }

    private String rowInfo(int position) {
        return ((TextView) mList.getAdapter().getView(position, null, mList).findViewById(R.id.message_row_info))
                .getText().toString();
    }

    /** Selects the message and clicks the item of the selection menu. */
    private void act(int position, int itemId) {
        mList.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(mList, "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(itemId).isVisible());
        mode.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private void confirmDelete() {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conversationShowsTheIncomingMessageAndSendsOneWithAnAttachmentThenDeletesIt() throws Exception {
        openIncomingConversation();
        assertEquals(1, mList.getAdapter().getCount());

        mDetail.findViewById(R.id.message_detail_attach).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(MessageDetailActivity.MENU_DOCUMENTS));
        File file = new File(context.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "shopping list".getBytes());
        shadowOf(mDetail).receiveResult(shadowOf(mDetail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        send("Here it is");

        assertEquals(2, mList.getAdapter().getCount());
        MessageEvent sent = message(1);
        assertEquals("Here it is", sent.getBody());
        assertEquals(1, sent.getAttachmentCount());
        assertEquals(MessageEvent.RESULT_SENT, sent.getResult());
        assertEquals("1 attachment · " + context.getString(R.string.message_info_sent), rowInfo(1));
        assertEquals("", ((EditText) mDetail.findViewById(R.id.message_detail_text)).getText().toString());
        // The typing state went to the peer, and ended with the emptied composer.
        assertEquals(Boolean.FALSE, Engine.composing.get(sent.getStreamKey()));

        act(1, R.id.messages_selection_action_delete_attachment);
        confirmDelete();
        assertEquals(0, sent.getAttachmentCount());
        assertEquals(context.getString(R.string.message_info_sent), rowInfo(1));
    }

    @Test
    public void draftIsKeptWhenLeavingAndRestoredOnReturn() throws Exception {
        openIncomingConversation();
        ((EditText) mDetail.findViewById(R.id.message_detail_text)).setText("Half a thought");
        mDetail.onBackPressed();
        ReflectionHelpers.callInstanceMethod(Activity.class, mDetail, "performPause");
        ShadowLooper.idleMainLooper();
        mDetail = (MessageDetailActivity) start(new Intent(context, MessageDetailActivity.class)
                .putExtras(mDetail.getIntent()));
        waitFor(() -> { ShadowLooper.idleMainLooper(); return ((EditText) mDetail.findViewById(
                R.id.message_detail_text)).getText().toString().equals("Half a thought"); });
    }

    @Test
    public void messageIsCopiedThenForwardedToAnotherConversation() throws Exception {
        openIncomingConversation();
        String other = Engine.simulateIncomingMessage("+420601654321", "Hi").getStreamKey();
        ShadowLooper.idleMainLooper();
        act(0, R.id.messages_selection_action_copy);
        assertEquals("Hello Alice", context.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        act(0, R.id.messages_selection_action_forward);
        Intent pick = shadowOf(mDetail).getNextStartedActivityForResult().intent;
        ListView recent = start(pick).findViewById(R.id.recent_conversations_list);
        int index = recent.getHeaderViewsCount() + ((java.util.List<?>) ReflectionHelpers.getField(
                recent.getContext(), "mStreamKeys")).indexOf(other);
        recent.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
        MessageEvent[] stream = Instance.Events.fetchMessages(other);
        assertEquals("Hello Alice", stream[stream.length - 1].getBody());
        shadowOf(mDetail).receiveResult(pick, Activity.RESULT_OK,
                shadowOf((Activity) recent.getContext()).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(other, mDetail.getEventStream().key);
    }

    @Test
    public void sentMessageShowsItsInfoAndIsProtectedThenUnprotected() throws Exception {
        openIncomingConversation();
        cz.dorvezo.softphone.content.SoftphoneGuiContext.instance().messageAutoDeleteEnabled.set(true);
        cz.dorvezo.softphone.content.SoftphoneGuiContext.instance().messageProtectionEnabled.set(true);
        send("Keep this");
        act(1, R.id.messages_selection_action_info);
        Activity info = next(mDetail);
        assertEquals("Keep this", ((TextView) info.findViewById(R.id.message_info_body)).getText().toString());
        assertEquals(context.getString(R.string.message_info_sent),
                ((TextView) info.findViewById(R.id.message_info_status)).getText().toString());

        long id = message(1).getEventId();
        act(1, R.id.messages_selection_action_prevent_auto_delete);
        assertEquals("1", Engine.events.get(id).getAttribute("messageProtected"));
        act(1, R.id.messages_selection_action_enable_auto_delete);
        assertEquals(null, Engine.events.get(id).getAttribute("messageProtected"));
    }

    @Test
    public void failedMessageIsResentAsText() throws Exception {
        openIncomingConversation();
        Engine.setNetwork(Network.None);
        send("Are you there?");
        assertEquals(context.getString(R.string.message_info_failed), rowInfo(1));

        Engine.setNetwork(Network.Wifi);
        act(1, R.id.messages_selection_action_resend);
        assertEquals(context.getString(R.string.message_info_sent), rowInfo(1));
        assertEquals("text", message(1).getAttribute("dialAction"));
        assertEquals(2, Instance.Events.fetchMessages(message(1).getStreamKey()).length);
    }

    @Test
    public void messageThenConversationAreDeleted() throws Exception {
        openIncomingConversation();
        send("Bye");
        long incoming = message(0).getEventId();
        act(0, R.id.messages_selection_action_delete);
        confirmDelete();
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("Bye", message(0).getBody());
        assertFalse(Engine.events.containsKey(incoming));

        String key = message(0).getStreamKey();
        shadowOf(mDetail).clickMenuItem(MessageDetailActivity.MENU_DELETE);
        confirmDelete();
        assertTrue(mDetail.isFinishing());
        assertEquals(0, Instance.Events.fetchMessages(key).length);
    }
}
