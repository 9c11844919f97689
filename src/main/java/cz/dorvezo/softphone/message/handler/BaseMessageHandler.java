/*
 * Implements the messaging service on top of the engine's event API. Sending creates a
 * MessageEvent with copied attachment files and posts it. The handler keeps an in-memory map of
 * messages per stream and merges in what the engine stores whenever messages, a single message or
 * stream keys are queried. State changes are published through LiveData: set directly on the main
 * thread and posted from other threads. Drafts are JSON strings in shared preferences keyed by
 * stream key, and read state is an attribute saved on each incoming message. mStreams is guarded
 * by synchronizing on itself, and getMessages and getStreamKeys return copies.
 */
package cz.dorvezo.softphone.message.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The GUI's messaging service. Messages are created in their stream and posted to the engine
 * ({@code Instance.Events.post}); the handler keeps the messages it has seen per stream (posted
 * here, stored by the engine, or recorded with {@link #addMessage(MessageEvent)}), so the
 * conversation screens can list them. Drafts are kept in the app's shared preferences; read marks
 * are the "read" attribute of incoming messages.
 * <p>
 * The app registers a subclass of it as the {@link MessageHandler} service.
 */
public class BaseMessageHandler implements MessageHandler {

    private static final Log LOG = new Log(BaseMessageHandler.class);

    private static final String DRAFTS_PREFS = "message_drafts";
    private static final String ATTR_READ = "read";

    /**
     * Each LiveData starts with an empty value, so valueOf never returns null for the with and
     * without calls.
     */
    private final MutableLiveData<ProcessingInfo> mMessagesProcessing = new MutableLiveData<>(new ProcessingInfo());
    private final MutableLiveData<ProcessingInfo> mMessagesDeleting = new MutableLiveData<>(new ProcessingInfo());
    /**
     * Deletions publish a fresh empty value once their work is done.
     */
    private final MutableLiveData<Set<String>> mStreamsDeleting = new MutableLiveData<>(Collections.emptySet());
    private final MutableLiveData<TypingStatusInfo> mTypingStatus = new MutableLiveData<>(new TypingStatusInfo());
    private final MutableLiveData<Map<String, String>> mStreamKeyChanges = new MutableLiveData<>(Collections.emptyMap());
    private final MutableLiveData<ProcessingInfo> mDraftsProcessing = new MutableLiveData<>(new ProcessingInfo());

    /**
     * Known messages per stream key, oldest first; the map is ordered by latest activity.
     */
    private final LinkedHashMap<String, List<MessageEvent>> mStreams = new LinkedHashMap<>();

    //region LiveData
    @Override
    public LiveData<ProcessingInfo> getMessagesProcessing() {
        return mMessagesProcessing;
    }

    @Override
    public LiveData<ProcessingInfo> getMessagesDeleting() {
        return mMessagesDeleting;
    }

    @Override
    public LiveData<Set<String>> getStreamsDeleting() {
        return mStreamsDeleting;
    }

    @Override
    public LiveData<TypingStatusInfo> getTypingStatus() {
        return mTypingStatus;
    }

    @Override
    public LiveData<Map<String, String>> getStreamKeyChanges() {
        return mStreamKeyChanges;
    }

    @Override
    public LiveData<ProcessingInfo> getDraftsProcessing() {
        return mDraftsProcessing;
    }
    //endregion

    //region typing and read marks
    @Override
    public void sendComposingMessage(String streamKey, boolean isTyping) {
        // A null stream key is ignored and not passed to the engine.
        if (streamKey == null) {
            return;
        }
        Instance.Events.sendComposing(streamKey, isTyping);
    }

    /**
     * Sets the typing state of the peers of a stream, e.g. from an incoming composing message.
     */
    public void onPeerTyping(@NonNull String streamKey, @Nullable Boolean typing) {
        // Derives the next value from the current one and publishes it on the main thread or by
        // posting.
        publish(mTypingStatus, valueOf(mTypingStatus).with(streamKey, typing));
    }

    @Override
    public void markMessagesRead(String streamKey) {
        // Long.MAX_VALUE as the cutoff marks every unread message, whatever its timestamp.
        markMessagesRead(streamKey, Long.MAX_VALUE);
    }

    @Override
    public void markMessagesRead(String streamKey, long timestamp) {
        if (streamKey == null) {
            return;
        }
        for (MessageEvent event : getMessages(streamKey)) {
            // Only incoming messages with no read attribute are changed and saved; with cutoff
            // 1000, messages at 900 and 1000 are marked, and one at 1100 is not.
            if (event.getTimestamp() <= timestamp && isUnread(event)) {
                event.setAttribute(ATTR_READ, "1");
                event.save();
            }
        }
    }

    @Override
    public void markMessagesRead(List<String> streamKeys) {
        if (streamKeys == null) {
            return;
        }
        for (String key : streamKeys) {
            markMessagesRead(key);
        }
    }

    @Override
    public boolean isUnread(@NonNull MessageEvent event) {
        // Any non-empty "read" value counts as read; outgoing messages are never unread.
        return event.getDirection() == Event.DIRECTION_INCOMING && TextUtils.isEmpty(event.getAttribute(ATTR_READ));
    }
    //endregion

    //region drafts
    @Override
    public boolean isDraftProcessing(@Nullable String streamKey) {
        // A null key never counts as processing.
        return streamKey != null && valueOf(mDraftsProcessing).hasEvents(streamKey);
    }

    @Nullable
    @Override
    public DraftData loadDraftData(String streamKey) {
        if (streamKey == null) {
            return null;
        }
        // The stored form is {"text": ..., "attachments": [{"uri": ..., "mimeType": ...}]}; the
        // method returns null when nothing is stored or parsing gives no dict.
        String stored = drafts().getString(streamKey, null);
        Json.Dict dict = stored != null ? Json.Dict.parse(stored) : null;
        if (dict == null) {
            return null;
        }
        List<GalleryItem> attachments = new ArrayList<>();
        Json.Array array = dict.getArray("attachments");
        if (array != null) {
            for (Json json : array) {
                Json.Dict item = json != null ? json.asDict() : null;
                // Entries that are not objects or have no uri are skipped; a missing mimeType
                // gives an item with a null type.
                String uri = item != null ? item.getString("uri").orElse(null) : null;
                if (uri != null) {
                    attachments.add(new GalleryItem(Uri.parse(uri), item.getString("mimeType").orElse(null)));
                }
            }
        }
        return new DraftData(dict.getString("text").orElse(null), attachments);
    }

    @Override
    public void saveDraft(String streamKey, String text, List<GalleryItem> attachments, @Nullable Runnable onSaved) {
        if (streamKey == null) {
            return;
        }
        DraftData draft = new DraftData(text, attachments);
        // A draft that DraftData judges empty removes the stored entry instead of saving it.
        if (draft.isEmpty()) {
            clearDraft(streamKey);
        } else {
            Json.Dict dict = new Json.Dict();
            // Null text is stored as an empty string.
            dict.put("text", text != null ? text : "");
            Json.Array array = new Json.Array();
            for (GalleryItem item : draft.getAttachments()) {
                Json.Dict entry = new Json.Dict();
                entry.put("uri", item.getUri().toString());
                entry.put("mimeType", item.getMimeType());
                array.add(entry);
            }
            dict.put("attachments", array);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a load right after sees the draft.
            drafts().edit().putString(streamKey, dict.toString()).apply();
        }
        // Runs whenever the key is non-null, including when the draft was cleared instead of
        // saved.
        if (onSaved != null) {
            onSaved.run();
        }
    }

    @Override
    public void clearDraft(String streamKey) {
        if (streamKey != null) {
            drafts().edit().remove(streamKey).apply();
        }
    }

    /**
     * Copies the content of an attachment into the app's message attachment directory; null when
     * it cannot be read.
     */
    @Nullable
    protected File copyToAttachmentStorage(@NonNull GalleryItem item) {
        Context context = AndroidUtil.getContext();
        // Kept under the app-private files directory and created on first use.
        File dir = new File(context.getFilesDir(), "message_attachments");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.error("Cannot create %s", dir);
            return null;
        }
        String name = item.getUri().getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "attachment";
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes "_"; for
        // example, "my photo (1).jpg" becomes "my_photo__1_.jpg".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The millisecond prefix keeps repeated copies of the same name apart, as in
        // "<millis>_photo.jpg".
        File target = new File(dir, System.currentTimeMillis() + "_" + name);
        try (InputStream in = openContent(context, item.getUri());
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KiB chunks until read reports no more bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot copy %s: %s", item.getUri(), e);
            // The partly written target is deleted, so a failed copy leaves no truncated
            // attachment.
            target.delete();
            return null;
        }
        return target;
    }

    @Nullable
    private static InputStream openContent(Context context, Uri uri) throws IOException {
        // file: URIs are opened directly from their path; all other schemes go through the
        // ContentResolver.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static SharedPreferences drafts() {
        return AndroidUtil.getContext().getSharedPreferences(DRAFTS_PREFS, Context.MODE_PRIVATE);
    }
    //endregion

    //region capabilities
    @Override
    public boolean isForwardAvailable(Set<Long> eventIds) {
        // A null or empty selection cannot be forwarded; every id must resolve to a message with a
        // body or at least one attachment.
        if (eventIds == null || eventIds.isEmpty()) {
            return false;
        }
        for (Long id : eventIds) {
            MessageEvent event = id != null ? findMessage(id) : null;
            if (event == null || (TextUtils.isEmpty(event.getBody()) && event.getAttachmentCount() == 0)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDeleteForAllSupported(Set<Long> eventIds) {
        // Deleting for the other parties needs the messages to be outgoing and delivered.
        if (eventIds == null || eventIds.isEmpty()) {
            return false;
        }
        for (Long id : eventIds) {
            MessageEvent event = id != null ? findMessage(id) : null;
            // One unknown id, or one incoming, failed or initial message, rules out the whole
            // selection.
            if (event == null || event.getDirection() == Event.DIRECTION_INCOMING || event.getResult() == MessageEvent.RESULT_FAILED || event.isInitial()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDeleteStreamsForAllSupported(Set<String> streamKeys) {
        // Deleting whole streams for all parties is never offered by this class.
        return false;
    }
    //endregion

    //region sending
    @Override
    public void sendMessage(@Nullable String text, String streamKey, @Nullable String accountId,
                            @Nullable DialActionSet actionSet, @Nullable List<GalleryItem> attachments,
                            @Nullable OnMessageSendingListener listener) {
        // Text is trimmed, so whitespace-only text with no attachments sends nothing and calls no
        // listener.
        final String body = text != null ? text.trim() : "";
        final boolean hasAttachments = attachments != null && !attachments.isEmpty();
        if (body.isEmpty() && !hasAttachments) {
            LOG.debug("Nothing to send");
            return;
        }
        // The stream must already be known to the engine; an unknown key is logged and the message
        // is dropped.
        final EventStream stream = EventStream.load(streamKey);
        if (stream == null) {
            LOG.error("Cannot send, unknown stream %s", streamKey);
            return;
        }
        final MessageEvent event = new MessageEvent();
        event.setStream(stream);
        event.setBody(body);
        event.setAttribute("account", accountId);
        if (actionSet != null) {
            event.transients.put("dialAction", actionSet.asJson());
        }
        if (hasAttachments) {
            // Only copied attachments take an index, so a skipped one leaves no gap; items A, an
            // unreadable B and C get indexes 0 and 1.
            long index = 0;
            for (GalleryItem item : attachments) {
                File content = copyToAttachmentStorage(item);
                if (content == null) {
                    LOG.warning("Attachment %s not readable, left out", item.getUri());
                    continue;
                }
                // A missing type defaults to the generic binary MIME type.
                String type = item.getMimeType() != null ? item.getMimeType() : "application/octet-stream";
                event.addAttachment(new EventAttachment(index++, content, type));
            }
        }

        // The event is listed as processing for its stream only while it is being posted and
        // recorded.
        publish(mMessagesProcessing, valueOf(mMessagesProcessing).with(streamKey, event));
        final int result = Instance.Events.post(event);
        // Recorded before the result is checked, so a failed message still appears in its stream.
        addMessage(event);
        if (listener != null) {
            // The listener gets the event id after posting, before success or failure is reported.
            listener.onMessageEnqueued(streamKey, event.getEventId());
        }
        publish(mMessagesProcessing, valueOf(mMessagesProcessing).without(streamKey, event));
        // A result of 0 counts as sent; any other value marks the event failed, saves it through
        // saveDraft and tells the conversation screen.
        if (result == 0) {
            if (listener != null) {
                listener.onMessageSent(event);
            }
        } else {
            LOG.warning("Posting message to %s failed: %d", streamKey, result);
            event.setResult(MessageEvent.RESULT_FAILED);
            Instance.Events.saveDraft(event);
            onSendingFailed(streamKey, result);
        }
    }

    /**
     * Tells the conversation screen in front, if it shows the stream, that sending failed.
     */
    protected void onSendingFailed(String streamKey, int result) {
        // The error text is built on the calling thread; the screen check always runs on the main
        // thread.
        final String error = MessageUtil.getMessageForPostResult(result);
        final Runnable notify = () -> {
            cz.dorvezo.app.Activity activity = cz.dorvezo.app.Activity.getLast();
            // Only the most recent activity is told, and only when it is a conversation screen
            // showing this stream.
            if (activity instanceof MessageDetailActivity
                    && ((MessageDetailActivity) activity).getEventStream() != null
                    && streamKey.equals(((MessageDetailActivity) activity).getEventStream().key)) {
                ((MessageDetailActivity) activity).messageSendingComplete(error);
            }
        };
        if (AndroidUtil.isMainThread()) {
            notify.run();
        } else {
            AndroidUtil.handler.post(notify);
        }
    }

    /**
     * Each found message is sent again as a new message with its body and attachment files, with
     * no action set and no listener; unknown ids are skipped.
     */
    @Override
    public void forwardMessages(List<Long> eventIds, String streamKey, @Nullable String accountId) {
        if (eventIds == null) {
            return;
        }
        for (Long id : eventIds) {
            MessageEvent source = id != null ? findMessage(id) : null;
            if (source != null) {
                List<GalleryItem> attachments = new ArrayList<>();
                for (int i = 0; i < source.getAttachmentCount(); i++) {
                    EventAttachment attachment = source.getAttachmentAt(i);
                    // Attachments with no local content file are left out of the forwarded
                    // message.
                    if (attachment.getContent() != null) {
                        attachments.add(new GalleryItem(Uri.fromFile(attachment.getContent()), attachment.getContentType()));
                    }
                }
                sendMessage(source.getBody(), streamKey, accountId, null, attachments, null);
            }
        }
    }
    //endregion

    //region message store
    @NonNull
    @Override
    public List<MessageEvent> getMessages(String streamKey) {
        // Every query first merges in the messages stored by the engine.
        syncFromEngine();
        synchronized (mStreams) {
            List<MessageEvent> events = streamKey != null ? mStreams.get(streamKey) : null;
            return events != null ? new ArrayList<>(events) : new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public MessageEvent findMessage(long eventId) {
        syncFromEngine();
        synchronized (mStreams) {
            for (List<MessageEvent> events : mStreams.values()) {
                for (MessageEvent event : events) {
                    if (event.getEventId() == eventId) {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public List<String> getStreamKeys() {
        syncFromEngine();
        synchronized (mStreams) {
            List<String> keys = new ArrayList<>(mStreams.keySet());
            // The map holds streams from least to most recent activity, so reversing lists the
            // most recent first.
            Collections.reverse(keys);
            return keys;
        }
    }

    /**
     * Records the messages the engine stores (e.g. incoming ones) that are not known yet.
     */
    private void syncFromEngine() {
        // Fetches from the engine on each call; an event already held for its stream, by
        // MessageEvent's equality, is not added again.
        for (MessageEvent event : Instance.Events.fetchMessages(null)) {
            if (event.getStreamKey() != null && !getMessagesOf(event.getStreamKey()).contains(event)) {
                addMessage(event);
            }
        }
    }

    /**
     * Returns the live list rather than a copy and is used only for the membership check during
     * sync.
     */
    private List<MessageEvent> getMessagesOf(String streamKey) {
        synchronized (mStreams) {
            List<MessageEvent> events = mStreams.get(streamKey);
            return events != null ? events : Collections.emptyList();
        }
    }

    /**
     * Records a message of a stream (e.g. an incoming one) so the screens list it.
     */
    public void addMessage(@NonNull MessageEvent event) {
        String key = event.getStreamKey();
        if (key == null) {
            return;
        }
        synchronized (mStreams) {
            // Removing and then putting the entry moves the stream to the end of the insertion
            // order, marking it as the latest activity.
            List<MessageEvent> events = mStreams.remove(key);
            if (events == null) {
                events = new ArrayList<>();
            }
            // An event that is already listed is not added again, but its stream still moves to
            // the latest position.
            if (!events.contains(event)) {
                events.add(event);
            }
            // Re-inserted so the map stays ordered by latest activity.
            mStreams.put(key, events);
        }
    }

    @Override
    public void deleteMessages(Collection<Long> eventIds, boolean forAll) {
        if (eventIds == null) {
            return;
        }
        // The set drops duplicate ids, so the engine is asked to delete each message only once.
        Set<Long> ids = new HashSet<>(eventIds);
        for (Long id : ids) {
            Instance.Events.delete(id, forAll);
        }
        synchronized (mStreams) {
            for (List<MessageEvent> events : mStreams.values()) {
                // Stream entries stay in the map even when all their messages are removed.
                events.removeIf(event -> ids.contains(event.getEventId()));
            }
        }
        // A fresh empty value tells observers that deleting has finished.
        publish(mMessagesDeleting, new ProcessingInfo());
    }

    @Override
    public void deleteStream(String streamKey, boolean forAll) {
        if (streamKey == null) {
            return;
        }
        // getMessages syncs first, so messages that only the engine holds are deleted too.
        for (MessageEvent event : getMessages(streamKey)) {
            Instance.Events.delete(event.getEventId(), forAll);
        }
        synchronized (mStreams) {
            mStreams.remove(streamKey);
        }
        // The stream's saved draft is removed along with it.
        clearDraft(streamKey);
        publish(mStreamsDeleting, Collections.emptySet());
    }
    //endregion

    private static <T> T valueOf(LiveData<T> data) {
        // May not yet reflect a value still pending from postValue.
        return data.getValue();
    }

    private static <T> void publish(MutableLiveData<T> data, T value) {
        // setValue may only be called on the main thread; other threads use postValue, which
        // applies the value later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }
}
