package cz.dorvezo.softphone.message.mvxview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.MessagesDeleteDialog;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the conversation shown by {@link MessageDetailActivity} and its messages. Publishes the
 * loaded stream ({@link #getEventStreamUpdates()}) and changes of its message list
 * ({@link #getEventListUpdates()}: true when switched to another stream), reloading when the
 * messaging service or the engine reports changes.
 */
public class MessageDetailPresenter extends BaseObservablePresenterMvx<Object> implements Listeners.OnEventsChanged {

    private static final Log LOG = new Log(MessageDetailPresenter.class);

    private final MessageHandler mMessageHandler;
    private final MutableLiveData<EventStream> mEventStreamUpdates = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mEventListUpdates = new MutableLiveData<>();
    private EventStream mEventStream;
    private List<MessageEvent> mEvents = Collections.emptyList();
    private final Model mModel = new Model();
    private Disposable mListenerRegistration;

    public MessageDetailPresenter(@NonNull MessageDetailActivity activity) {
        super(activity);
        mMessageHandler = activity.getService(MessageHandler.class);
        mMessageHandler.getMessagesProcessing().observe(activity, info -> refresh());
        mMessageHandler.getMessagesDeleting().observe(activity, info -> refresh());
        mMessageHandler.getStreamsDeleting().observe(activity, keys -> refresh());
        SDKListenersService listeners = Embryo.getService(SDKListenersService.class);
        if (listeners != null) {
            mListenerRegistration = listeners.register(this);
        }
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && mListenerRegistration != null) {
                mListenerRegistration.dispose();
                mListenerRegistration = null;
            }
        });
    }

    /**
     * The loaded stream, published on each load (null when none could be loaded).
     */
    public LiveData<EventStream> getEventStreamUpdates() {
        return mEventStreamUpdates;
    }

    /**
     * Published when the message list changed; true when it changed because another stream was
     * loaded.
     */
    public LiveData<Boolean> getEventListUpdates() {
        return mEventListUpdates;
    }

    /**
     * The account recently used for messaging: the only account that can message, or null when
     * the user has to choose.
     */
    @Nullable
    public String getRecentMessagingAccountId() {
        String[] ready = MessageUtil.getAccountIdsReadyForMessaging();
        return ready.length == 1 ? ready[0] : null;
    }

    @Nullable
    public EventStream getEventStream() {
        return mEventStream;
    }

    /**
     * The messages of the loaded stream; null while none is loaded.
     */
    @Nullable
    public MessageDetailMvx.ConversationListModel getModel() {
        return mEventStream != null ? mModel : null;
    }

    /**
     * Loads the stream with the key; false when it is unknown.
     */
    public boolean loadStream(@Nullable String streamKey) {
        EventStream stream = streamKey != null ? EventStream.load(streamKey) : null;
        if (stream == null) {
            LOG.warning("Stream %s not found", streamKey);
            return false;
        }
        loadStream(stream);
        return true;
    }

    /**
     * Shows the stream (null shows none, e.g. while recipients are being chosen).
     */
    public void loadStream(@Nullable EventStream stream) {
        mEventStream = stream;
        mEvents = stream != null ? mMessageHandler.getMessages(stream.key) : Collections.emptyList();
        mEventStreamUpdates.setValue(stream);
        // A new conversation without messages is not reported as a list change, which would close
        // the screen.
        if (!mEvents.isEmpty()) {
            mEventListUpdates.setValue(true);
        }
    }

    /**
     * Deletes what the confirmed operation names.
     */
    public void deleteMessageEvents(@NonNull MessagesDeleteDialog.DeleteOperation operation, boolean deleteForAll) {
        if (operation instanceof MessagesDeleteDialog.DeleteMessages) {
            mMessageHandler.deleteMessages(((MessagesDeleteDialog.DeleteMessages) operation).getEventIds(), deleteForAll);
        } else if (operation instanceof MessagesDeleteDialog.DeleteStream) {
            mMessageHandler.deleteStream(((MessagesDeleteDialog.DeleteStream) operation).getStreamKey(), deleteForAll);
        } else if (operation instanceof MessagesDeleteDialog.DeleteAttachment) {
            MessagesDeleteDialog.DeleteAttachment attachment = (MessagesDeleteDialog.DeleteAttachment) operation;
            MessageEvent event = mMessageHandler.findMessage(attachment.getEventId());
            if (event != null && event.removeAttachment(attachment.getAttachmentId())) {
                event.save();
            } else {
                LOG.warning("Cannot delete attachment %s of %d", attachment.getAttachmentId(), attachment.getEventId());
            }
        }
        refresh();
    }

    /**
     * Asks for the attachments of a message to be downloaded.
     */
    public void requestDownloadContent(long eventId, List<Long> attachmentIndexes, boolean autodownload) {
        // Attachments are downloaded by the engine as they arrive.
        LOG.debug("Download of %s of %d requested (auto %s)", attachmentIndexes, eventId, autodownload);
    }

    @Override
    public void onEventsChanged() {
        // The engine may have changed the state of known messages (sent, failed), so the list is
        // always redrawn.
        if (AndroidUtil.isMainThread()) {
            refresh(true);
        } else {
            AndroidUtil.handler.post(() -> refresh(true));
        }
    }

    private void refresh() {
        refresh(false);
    }

    private void refresh(boolean force) {
        if (mEventStream == null) {
            return;
        }
        boolean hadEvents = !mEvents.isEmpty();
        List<MessageEvent> events = new ArrayList<>(mMessageHandler.getMessages(mEventStream.key));
        boolean changed = force || !events.equals(mEvents);
        mEvents = events;
        if (changed && (hadEvents || !events.isEmpty())) {
            mEventListUpdates.setValue(false);
        }
    }

    private final class Model implements MessageDetailMvx.ConversationListModel {
        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public MessageEvent getItem(int position) {
            return mEvents.get(position);
        }
    }
}
