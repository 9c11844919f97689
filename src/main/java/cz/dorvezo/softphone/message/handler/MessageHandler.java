package cz.dorvezo.softphone.message.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The messaging service of the GUI (an {@code Embryo} service): sends messages, keeps drafts,
 * read marks and typing state, and publishes what is being processed as LiveData.
 */
public interface MessageHandler {

    /**
     * Told about a message given to {@link #sendMessage}.
     */
    interface OnMessageSendingListener {
        /**
         * The message was created in the stream and handed to the engine.
         */
        void onMessageEnqueued(String streamKey, long messageId);

        /**
         * The engine accepted the message.
         */
        void onMessageSent(MessageEvent messageEvent);
    }

    /**
     * Messages being sent, per stream.
     */
    LiveData<ProcessingInfo> getMessagesProcessing();

    /**
     * Messages being deleted, per stream.
     */
    LiveData<ProcessingInfo> getMessagesDeleting();

    /**
     * Keys of the streams being deleted.
     */
    LiveData<Set<String>> getStreamsDeleting();

    /**
     * Typing state of the peers, per stream.
     */
    LiveData<TypingStatusInfo> getTypingStatus();

    /**
     * Streams replaced by others: old key to new key.
     */
    LiveData<Map<String, String>> getStreamKeyChanges();

    /**
     * Drafts being written, per stream.
     */
    LiveData<ProcessingInfo> getDraftsProcessing();

    /**
     * Tells the peers of the stream whether the user is typing.
     */
    void sendComposingMessage(String streamKey, boolean isTyping);

    /**
     * Marks every message of the stream read.
     */
    void markMessagesRead(String streamKey);

    /**
     * Marks the messages of the stream up to the timestamp read.
     */
    void markMessagesRead(String streamKey, long timestamp);

    /**
     * Marks every message of the streams read.
     */
    void markMessagesRead(List<String> streamKeys);

    /**
     * Whether a draft of the stream is being written or read; false for a null key.
     */
    boolean isDraftProcessing(@Nullable String streamKey);

    /**
     * The stored draft of the stream, or null.
     */
    @Nullable
    DraftData loadDraftData(String streamKey);

    /**
     * Stores the unsent text and attachments of the stream; the callback (may be null) runs once
     * stored.
     */
    void saveDraft(String streamKey, String text, List<GalleryItem> attachments, @Nullable Runnable onSaved);

    /**
     * Drops the stored draft of the stream.
     */
    void clearDraft(String streamKey);

    /**
     * Whether the messages can be forwarded (each has text or attachments and was not a failure).
     */
    boolean isForwardAvailable(Set<Long> eventIds);

    /**
     * Whether the messages can be deleted for all parties too.
     */
    boolean isDeleteForAllSupported(Set<Long> eventIds);

    /**
     * Whether the streams can be deleted for all parties too.
     */
    boolean isDeleteStreamsForAllSupported(Set<String> streamKeys);

    /**
     * Creates a message with the text and attachments in the stream and posts it through the
     * account, with the dial action set of the send gesture (null for the plain text action).
     */
    void sendMessage(@Nullable String text, String streamKey, @Nullable String accountId,
                     @Nullable DialActionSet actionSet, @Nullable List<GalleryItem> attachments,
                     @Nullable OnMessageSendingListener listener);

    /**
     * The known messages of the stream, oldest first.
     */
    @NonNull
    List<MessageEvent> getMessages(String streamKey);

    /**
     * A known message by id, or null.
     */
    @Nullable
    MessageEvent findMessage(long eventId);

    /**
     * Keys of the streams with known messages, newest activity first.
     */
    @NonNull
    List<String> getStreamKeys();

    /**
     * Deletes the messages (for all parties too when asked and supported).
     */
    void deleteMessages(Collection<Long> eventIds, boolean forAll);

    /**
     * Deletes the conversation with all its messages.
     */
    void deleteStream(String streamKey, boolean forAll);

    /**
     * Sends copies of the messages to the stream.
     */
    void forwardMessages(List<Long> eventIds, String streamKey, @Nullable String accountId);

    /**
     * Whether the message has not been read yet (incoming only).
     */
    boolean isUnread(@NonNull MessageEvent event);
}
