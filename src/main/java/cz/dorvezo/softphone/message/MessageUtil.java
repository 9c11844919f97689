package cz.dorvezo.softphone.message;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Helpers of the messaging screens: accounts for messaging, chat names, media of a stream,
 * clipboard and dialogs.
 */
public final class MessageUtil {

    private static final Log LOG = new Log(MessageUtil.class);

    private MessageUtil() {
    }

    /**
     * Copies the texts of the messages to the clipboard, one message per line.
     */
    public static void copyToClipboard(Collection<MessageEvent> messages) {
        List<String> texts = new ArrayList<>();
        for (MessageEvent message : messages) {
            if (!TextUtils.isEmpty(message.getBody())) {
                texts.add(message.getBody());
            }
        }
        Context context = AndroidUtil.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.messages_clip_label), TextUtils.join("\n", texts)));
        ToastUtil.longToast(R.string.messages_copied);
    }

    /**
     * Ids of the enabled accounts, which can send messages.
     */
    @NonNull
    public static String[] getAccountIdsReadyForMessaging() {
        if (!Instance.isInitialized()) {
            return new String[0];
        }
        String[] ids = Instance.Registration.getEnabledAccounts();
        return ids != null ? ids : new String[0];
    }

    /**
     * Whether at least one account can send messages.
     */
    public static boolean isReadyForMessaging() {
        return getAccountIdsReadyForMessaging().length > 0;
    }

    /**
     * The default account when it can send messages, else the first account that can; null when
     * none can.
     */
    @Nullable
    public static String getDefaultMessagingAccountId() {
        String[] ready = getAccountIdsReadyForMessaging();
        String defaultId = Instance.isInitialized() ? Instance.Registration.getDefaultAccountId() : null;
        for (String id : ready) {
            if (id.equals(defaultId)) {
                return id;
            }
        }
        return ready.length > 0 ? ready[0] : null;
    }

    /**
     * The name of a conversation: the parties' names (or numbers) joined by commas.
     */
    @NonNull
    public static String getChatName(@Nullable EventStream stream) {
        if (stream == null) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            names.add(getPartyName(stream.getStreamParty(i)));
        }
        return TextUtils.join(", ", names);
    }

    /**
     * The name of a party: its display name, else its number.
     */
    @NonNull
    public static String getPartyName(@NonNull StreamParty party) {
        if (!TextUtils.isEmpty(party.displayName)) {
            return party.displayName;
        }
        if (!TextUtils.isEmpty(party.getCurrentTransportUri())) {
            return party.getCurrentTransportUri();
        }
        return party.genericUri != null ? party.genericUri : "";
    }

    /**
     * Whether the conversation has more than one other party.
     */
    public static boolean isGroup(@Nullable EventStream stream) {
        return stream != null && stream.getStreamPartyCount() > 1;
    }

    /**
     * The index of the local user among the parties of a group, negative when the user is not a
     * member. Streams kept on this device are the user's own, so the user counts as a member as
     * long as the stream has parties.
     */
    public static int getMyStreamPartyIndex(@Nullable EventStream stream) {
        return stream != null && stream.getStreamPartyCount() > 0 ? 0 : -1;
    }

    /**
     * Whether delivery reports of outgoing messages are shown (message info).
     */
    public static boolean isDeliveryStatusEnabled() {
        return true;
    }

    /**
     * Whether an incoming message has not been read yet.
     */
    public static boolean isMessageUnread(@Nullable MessageEvent message) {
        return message != null && handler().isUnread(message);
    }

    /**
     * Content URIs of all attachments in the conversation, oldest first.
     */
    @NonNull
    public static ArrayList<Uri> getMediaList(@Nullable EventStream stream) {
        ArrayList<Uri> result = new ArrayList<>();
        if (stream == null) {
            return result;
        }
        for (MessageEvent message : handler().getMessages(stream.key)) {
            for (int i = 0; i < message.getAttachmentCount(); i++) {
                EventAttachment attachment = message.getAttachmentAt(i);
                File content = attachment != null ? attachment.getContent() : null;
                Uri uri = content != null ? FileStorageManager.getInstance().getUri(content) : null;
                if (uri != null) {
                    result.add(uri);
                }
            }
        }
        return result;
    }

    /**
     * A dialog choosing the account messages are sent from; the callback gets the chosen id.
     */
    @NonNull
    public static Dialog getMessagingAccountSelectionDialog(@NonNull Consumer<String> onPicked, @NonNull Context context,
                                                            @NonNull LayoutInflater inflater, @Nullable String preselected) {
        final String[] ids = getAccountIdsReadyForMessaging();
        final String[] names = new String[ids.length];
        int checked = -1;
        for (int i = 0; i < ids.length; i++) {
            names[i] = AccountUtil.getAccountName(ids[i]).orElse(ids[i]);
            if (ids[i].equals(preselected)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.select_messaging_account)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    onPicked.accept(ids[which]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Opens the people of the conversation (its parties, with group management for groups).
     */
    public static void showPeopleOption(@Nullable String streamKey) {
        EventStream stream = streamKey != null ? EventStream.load(streamKey) : null;
        if (stream == null) {
            LOG.warning("No stream %s", streamKey);
            return;
        }
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, CreateManageGroupChatActivity.class)
                .putExtra(CreateManageGroupChatActivity.EXTRA_STREAM_KEY, streamKey);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The text shown for a nonzero result of posting a message.
     */
    @NonNull
    public static String getMessageForPostResult(int result) {
        return AndroidUtil.getResources().getString(R.string.message_post_failed, result);
    }

    private static MessageHandler handler() {
        return Embryo.getService(MessageHandler.class);
    }
}
