/*
 * Robolectric tests of the conversation screen. Most tests open it from the notification of a
 * simulated incoming message, then compose, attach, send and act on messages and check the list
 * adapter, the row info text and the engine stub's stored events. openIncomingConversation() sets
 * the shared mDetail and mList that every other helper reads, so it runs first. In the list,
 * position 0 is the incoming message and position 1 is the first one sent. act() drives the
 * ListView's multi-choice action mode, and attach() drives the attach popup. Both, like send() and
 * confirmDelete(), idle the main looper so each step's effects are visible before the next.
 */
package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation screen, opened from the notification of a message that came in. */
public class MessageDetailTest extends AppTestCase {

    /**
     * Both are set by openIncomingConversation, or directly in the compose test, before any helper
     * runs.
     */
    private MessageDetailActivity mDetail;
    private ListView mList;

    /**
     * Uses the default single-account sign-in; the two-argument form lets a test pick an account
     * with several lines.
     */
    private void openIncomingConversation() throws Exception {
        openIncomingConversation("alice@acme", "wonderland");
    }

    private void openIncomingConversation(String cloudId, String password) throws Exception {
        home(cloudId, password);
        Engine.simulateIncomingMessage("+420601123456", "Hello Alice");
        ShadowLooper.idleMainLooper();
        Notification notification = null;
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Keeps the last matching message notification; idling above makes sure it has been
            // posted.
            if (n.getId() == NotificationType.Message.getNotificationId()) {
                notification = n.getNotification();
            }
        }
        // The notification's content intent is launched, and the activity that one starts next is
        // the conversation screen.
        mDetail = (MessageDetailActivity) next(start(shadowOf(notification.contentIntent).getSavedIntent()));
        mList = mDetail.findViewById(R.id.message_detail_list);
    }

    private void send(String text) {
        ((EditText) mDetail.findViewById(R.id.message_detail_text)).setText(text);
        mDetail.findViewById(R.id.message_detail_send).performClick();
        // Idling lets the send finish and the list refresh before the adapter is read.
        ShadowLooper.idleMainLooper();
    }

    private MessageEvent message(int position) {
        return (MessageEvent) mList.getAdapter().getItem(position);
    }

    private String rowInfo(int position) {
        // Builds a fresh row for the position from the adapter, so the info text is read without
        // the list having laid out that row.
        return ((TextView) mList.getAdapter().getView(position, null, mList).findViewById(R.id.message_row_info))
                .getText().toString();
    }

    /** Clicks the item of the attach menu; returns the picker it started, if any. */
    private Intent attach(int item) {
        // Clicks the item through the popup's listener, then returns the for-result intent it
        // started, or null when the item starts no picker (voice).
        mDetail.findViewById(R.id.message_detail_attach).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowActivity.IntentForResult request = shadowOf(mDetail).getNextStartedActivityForResult();
        return request != null ? request.intent : null;
    }

    /** Picks a text file in the host's document picker. */
    private void attachDocument() throws Exception {
        File file = new File(context.getCacheDir(), "notes.txt");
        // The file is created in the cache dir, and its file URI is handed back as the picker's
        // result for the documents request.
        Files.write(file.toPath(), "shopping list".getBytes());
        shadowOf(mDetail).receiveResult(attach(MessageDetailActivity.MENU_DOCUMENTS), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Selects the message and clicks the item of the selection menu. */
    private void act(int position, int itemId) {
        // Checking an item starts the ListView's multi-choice action mode, which is read from its
        // private field mChoiceActionMode by reflection.
        mList.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(mList, "mChoiceActionMode");
        // The visibility assertion makes a test fail when an action is hidden for that message,
        // rather than performing it anyway.
        assertTrue(mode.getMenu().findItem(itemId).isVisible());
        mode.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    private void confirmDelete() {
        // The first idle lets the confirmation dialog show; the second applies the deletion after
        // the positive click.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conversationShowsTheIncomingMessageAndSendsOneWithAnAttachmentThenDeletesIt() throws Exception {
        openIncomingConversation();
        // Only the incoming message is listed before the send.
        assertEquals(1, mList.getAdapter().getCount());

        attachDocument();
        send("Here it is");

        assertEquals(2, mList.getAdapter().getCount());
        MessageEvent sent = message(1);
        assertEquals("Here it is", sent.getBody());
        assertEquals(1, sent.getAttachmentCount());
        assertEquals(MessageEvent.RESULT_SENT, sent.getResult());
        // The row info puts the attachment count before the status, joined by a middle dot.
        assertEquals("1 attachment · " + context.getString(R.string.message_info_sent), rowInfo(1));
        assertEquals("", ((EditText) mDetail.findViewById(R.id.message_detail_text)).getText().toString());
        // The typing state went to the peer, and ended with the emptied composer.
        assertEquals(Boolean.FALSE, Engine.composing.get(sent.getStreamKey()));

        // Deleting only the attachment keeps the message, and its info drops the attachment part.
        act(1, R.id.messages_selection_action_delete_attachment);
        confirmDelete();
        assertEquals(0, sent.getAttachmentCount());
        assertEquals(context.getString(R.string.message_info_sent), rowInfo(1));
    }

    @Test
    public void messageGoesOutFromTheChosenAccount() throws Exception {
        openIncomingConversation("dave@duo", "twolines");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The dave@duo account brings up a dialog to choose the sending account; item 1 is picked,
        // and the message's account attribute matches the engine's second account id.
        send("From my mobile");
        assertEquals(Engine.accountIds()[1], message(1).getAttribute("account"));
    }

    @Test
    public void draftIsKeptWhenLeavingAndRestoredOnReturn() throws Exception {
        openIncomingConversation();
        ((EditText) mDetail.findViewById(R.id.message_detail_text)).setText("Half a thought");
        mDetail.onBackPressed();
        // Calls the pause lifecycle step by reflection, where the draft is saved, after back is
        // pressed.
        ReflectionHelpers.callInstanceMethod(Activity.class, mDetail, "performPause");
        ShadowLooper.idleMainLooper();
        // Reopens the same conversation with the old activity's extras.
        mDetail = (MessageDetailActivity) start(new Intent(context, MessageDetailActivity.class)
                .putExtras(mDetail.getIntent()));
        // waitFor repeats the check, idling the looper each time, until the composer shows the
        // draft again.
        waitFor(() -> { ShadowLooper.idleMainLooper(); return ((EditText) mDetail.findViewById(
                R.id.message_detail_text)).getText().toString().equals("Half a thought"); });
    }

    @Test
    public void messageIsCopiedThenForwardedWithItsAttachmentToAnotherConversation() throws Exception {
        openIncomingConversation();
        // A second conversation gives the forward picker a target other than the open one.
        String other = Engine.simulateIncomingMessage("+420601654321", "Hi").getStreamKey();
        ShadowLooper.idleMainLooper();
        // Copying the incoming message puts its body on the clipboard.
        act(0, R.id.messages_selection_action_copy);
        assertEquals("Hello Alice", context.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        // A sent message with an attachment is forwarded with it
        attachDocument();
        send("Here it is");
        act(1, R.id.messages_selection_action_forward);
        Intent pick = shadowOf(mDetail).getNextStartedActivityForResult().intent;
        ListView recent = start(pick).findViewById(R.id.recent_conversations_list);
        // The clicked row is the picker's header count plus the target's index in its private
        // mStreamKeys list.
        int index = recent.getHeaderViewsCount() + ((java.util.List<?>) ReflectionHelpers.getField(
                recent.getContext(), "mStreamKeys")).indexOf(other);
        recent.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
        MessageEvent[] stream = Instance.Events.fetchMessages(other);
        // The forwarded copy is the last message of the target stream and keeps the attachment.
        assertEquals("Here it is", stream[stream.length - 1].getBody());
        assertEquals(1, stream[stream.length - 1].getAttachmentCount());
        // Handing the picker's result back switches the screen to the target conversation.
        shadowOf(mDetail).receiveResult(pick, Activity.RESULT_OK,
                shadowOf((Activity) recent.getContext()).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(other, mDetail.getEventStream().key);
    }

    @Test
    public void sentMessageShowsItsInfoAndIsProtectedThenUnprotected() throws Exception {
        openIncomingConversation();
        // Both settings are on so that the protect and auto-delete actions are visible, which
        // act() asserts.
        cz.dorvezo.softphone.content.SoftphoneGuiContext.instance().messageAutoDeleteEnabled.set(true);
        cz.dorvezo.softphone.content.SoftphoneGuiContext.instance().messageProtectionEnabled.set(true);
        send("Keep this");
        act(1, R.id.messages_selection_action_info);
        Activity info = next(mDetail);
        assertEquals("Keep this", ((TextView) info.findViewById(R.id.message_info_body)).getText().toString());
        assertEquals(context.getString(R.string.message_info_sent),
                ((TextView) info.findViewById(R.id.message_info_status)).getText().toString());

        // The id is kept to look up the stored event after each action.
        long id = message(1).getEventId();
        act(1, R.id.messages_selection_action_prevent_auto_delete);
        // Protecting sets messageProtected to "1", and re-enabling auto delete removes the
        // attribute.
        assertEquals("1", Engine.events.get(id).getAttribute("messageProtected"));
        act(1, R.id.messages_selection_action_enable_auto_delete);
        assertEquals(null, Engine.events.get(id).getAttribute("messageProtected"));
    }

    @Test
    public void failedMessageIsResentAsText() throws Exception {
        openIncomingConversation();
        // With no network the send fails, and the row shows the failed status.
        Engine.setNetwork(Network.None);
        send("Are you there?");
        assertEquals(context.getString(R.string.message_info_failed), rowInfo(1));

        Engine.setNetwork(Network.Wifi);
        act(1, R.id.messages_selection_action_resend);
        assertEquals(context.getString(R.string.message_info_sent), rowInfo(1));
        assertEquals("text", message(1).getAttribute("dialAction"));
        // The resend reuses the failed message, so the stream still holds 2 messages.
        assertEquals(2, Instance.Events.fetchMessages(message(1).getStreamKey()).length);
    }

    @Test
    public void messageThenConversationAreDeleted() throws Exception {
        openIncomingConversation();
        send("Bye");
        long incoming = message(0).getEventId();
        act(0, R.id.messages_selection_action_delete);
        // An incoming message can be deleted only here; a sent one for all parties too.
        ShadowLooper.idleMainLooper();
        // The dialog for an incoming message has no delete-for-all checkbox.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.messages_delete_for_all));
        confirmDelete();
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("Bye", message(0).getBody());
        // Only "Bye" remains, and the incoming event is gone from the stub's store.
        assertFalse(Engine.events.containsKey(incoming));

        String key = message(0).getStreamKey();
        long bye = message(0).getEventId();
        // The sent "Bye" is now at position 0, and deleting it with delete-for-all checked removes
        // its event.
        act(0, R.id.messages_selection_action_delete);
        ShadowLooper.idleMainLooper();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.messages_delete_for_all)).setChecked(true);
        confirmDelete();
        assertFalse(Engine.events.containsKey(bye));
        send("Bye again");
        // Deleting the whole conversation from the options menu finishes the screen and empties
        // the stream.
        shadowOf(mDetail).clickMenuItem(MessageDetailActivity.MENU_DELETE);
        confirmDelete();
        assertTrue(mDetail.isFinishing());
        assertEquals(0, Instance.Events.fetchMessages(key).length);
    }

    @Test
    public void newConversationGoesToAContactPickedInTheAddressBar() throws Exception {
        home("alice@acme", "wonderland");
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Starts a new-conversation screen without a stream; READ_CONTACTS is granted above so the
        // address bar can suggest contacts.
        mDetail = (MessageDetailActivity) start(MessageDetailActivity.Contract.displayComposeConversation()
                .build(context));
        mList = mDetail.findViewById(R.id.message_detail_list);
        ((EditText) mDetail.findViewById(R.id.address_input)).setText("anna");
        ListView contacts = mDetail.findViewById(R.id.address_contact_list);
        // The query "anna" matches one contact, and picking it sets the recipient to that
        // contact's number.
        assertEquals(1, contacts.getAdapter().getCount());
        contacts.getAdapter().getView(0, null, contacts).performClick();
        assertEquals("+420601111111", ((TextView) mDetail.findViewById(R.id.address_recipients)).getText().toString());

        send("Hi Anna");
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("Hi Anna", message(0).getBody());
        assertEquals(context.getString(R.string.message_info_sent), rowInfo(0));
        // The new conversation holds only this message, and its single party uses the picked
        // number.
        assertEquals("+420601111111", mDetail.getEventStream().getStreamParty(0).getCurrentTransportUri());
    }

    @Test
    public void photosFromTheGalleryAndTheCameraAreSent() throws Exception {
        openIncomingConversation();
        File photo = new File(context.getCacheDir(), "beach.jpg");
        // A 3-byte gallery file, so its attachment can be told apart by length from the 2-byte
        // camera shot.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(mDetail).receiveResult(attach(MessageDetailActivity.MENU_GALLERY), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Intent camera = attach(MessageDetailActivity.MENU_CAMERA);
        // The camera app writes the shot to the app's content URI, i.e. the file behind it.
        Uri shot = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The shot is written to cache/camera/ under the last segment of the output URI before
        // RESULT_OK is returned.
        Files.write(new File(context.getCacheDir(), "camera/" + shot.getLastPathSegment()).toPath(), new byte[]{4, 5});
        shadowOf(mDetail).receiveResult(camera, Activity.RESULT_OK, null);
        // An empty text still sends, because attachments are pending.
        send("");

        MessageEvent sent = message(1);
        assertEquals(2, sent.getAttachmentCount());
        // Attachments keep the order they were added in: gallery (3 bytes) first, then the camera
        // shot (2 bytes) as JPEG.
        assertEquals(3, sent.getAttachmentAt(0).getContent().length());
        assertEquals(2, sent.getAttachmentAt(1).getContent().length());
        assertEquals("image/jpeg", sent.getAttachmentAt(1).getContentType());
    }

    @Test
    public void voiceMessageIsRecordedAndSent() throws Exception {
        openIncomingConversation();
        // The voice item starts no picker; it shows the record button.
        attach(MessageDetailActivity.MENU_VOICE);
        android.view.View record = mDetail.findViewById(R.id.voice_record_button);
        // The first click asks for the recording permission, which is granted; the next click
        // starts recording and hides the composer.
        record.performClick();
        answerPermissionRequest(mDetail, true);
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, mDetail.findViewById(R.id.message_detail_compose).getVisibility());
        // A further click stops recording, the composer returns, and the empty send carries one
        // audio attachment.
        record.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.VISIBLE, mDetail.findViewById(R.id.message_detail_compose).getVisibility());
        send("");

        assertEquals(1, message(1).getAttachmentCount());
        assertTrue(message(1).getAttachmentAt(0).getContentType().startsWith("audio/"));
    }

    @Test
    public void peerTypingIsShownAndTheShownMessageIsMarkedRead() throws Exception {
        openIncomingConversation();
        // Opening the conversation marks the shown incoming message read in the stub's store.
        assertEquals("1", Engine.events.get(message(0).getEventId()).getAttribute("read"));
        android.view.View typing = mDetail.findViewById(R.id.message_detail_typing);
        Engine.simulatePeerTyping(message(0).getStreamKey(), true);
        // The typing view follows the peer's state: visible while the peer types, gone when it
        // stops.
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.VISIBLE, typing.getVisibility());
        Engine.simulatePeerTyping(message(0).getStreamKey(), false);
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, typing.getVisibility());
    }

    @Test
    public void attachmentIsSharedAndDownloaded() throws Exception {
        openIncomingConversation();
        attachDocument();
        send("Notes");
        act(1, R.id.messages_selection_action_share);
        // Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT, and reading
        // its stream URI gives back the attached file's content.
        Intent share = shadowOf(mDetail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (java.io.InputStream in = cz.dorvezo.libsoftphone.filestorage.FileStorageManager.getInstance()
                .getInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("shopping list", new String(in.readAllBytes()));
        }

        // The host's Downloads store takes the copy.
        java.io.ByteArrayOutputStream downloaded = new java.io.ByteArrayOutputStream();
        // The next insert gets id 1, so the output stream registered for Downloads id 1 captures
        // what the download writes.
        shadowOf(context.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(context.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), downloaded);
        act(1, R.id.messages_selection_action_download);
        assertEquals("shopping list", downloaded.toString());
        // The inserted row's display name ends with the attached file's name.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME).endsWith("notes.txt"));
    }

    @Test
    public void failedMessageToASmartContactIsResentOffNet() throws Exception {
        openIncomingConversation();
        // Making the peer's number a smart contact is what makes the off-net resend action visible
        // for the failed message.
        Engine.smartContacts.put("+420601123456", new cz.dorvezo.ali.Json.Dict());
        Engine.setNetwork(Network.None);
        send("Call me");
        Engine.setNetwork(Network.Wifi);
        act(1, R.id.messages_selection_action_send_off_net_message);
        assertEquals(context.getString(R.string.message_info_sent), rowInfo(1));
        // The off-net resend marks the message with its own dial action and shows it as sent.
        assertEquals("forceOffnetText", message(1).getAttribute("dialAction"));
    }

    @Test
    public void optionsMenuShowsThePeopleAndCallsThePeer() throws Exception {
        openIncomingConversation();
        String key = message(0).getStreamKey();
        shadowOf(mDetail).clickMenuItem(MessageDetailActivity.MENU_PEOPLE_OPTIONS);
        // The people screen lists one party, the peer.
        ListView people = next(mDetail).findViewById(R.id.group_chat_parties);
        assertEquals(1, people.getAdapter().getCount());

        shadowOf(mDetail).clickMenuItem(MessageDetailActivity.MENU_CALL);
        // Calling from the menu adds a call event in the same stream as the conversation.
        assertTrue(Engine.events.values().stream().anyMatch(e ->
                e instanceof cz.dorvezo.libsoftphone.event.CallEvent && key.equals(e.getStreamKey())));
    }
}
