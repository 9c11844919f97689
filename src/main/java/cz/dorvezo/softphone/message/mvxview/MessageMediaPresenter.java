/*
 * Keeps the media items of the message composer in a LiveData holding an unmodifiable list, which
 * is replaced rather than changed on every update so observers always receive a new list. Media
 * from a picker map, a single gallery item or a list all go through the list form of addMedia. It
 * wraps each item as a MediaItem, skips one equal to an item already held, and checks once whether
 * its content can be read, which fixes its state as READY or ERROR. The remove methods rebuild the
 * list without the dropped items. getGalleryItems returns only READY items, in the form used for
 * sending.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.data.MediaItem;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds the media items of the message composer and their state. An added item is checked to be
 * readable: it becomes {@link ProcessState#READY}, or {@link ProcessState#ERROR} when its content
 * cannot be opened.
 */
public class MessageMediaPresenter extends BaseObservablePresenterMvx<Object> {

    private static final Log LOG = new Log(MessageMediaPresenter.class);

    /**
     * The state of a media item.
     */
    public enum ProcessState {
        PROCESSING,
        READY,
        ERROR;

        public boolean isInProcess() {
            return this == PROCESSING;
        }

        public boolean isError() {
            return this == ERROR;
        }
    }

    /**
     * A media item with its state.
     */
    public static final class MediaItemState {
        private final MediaItem mMediaItem;
        private final ProcessState mProcessState;

        public MediaItemState(@NonNull MediaItem mediaItem, @NonNull ProcessState processState) {
            mMediaItem = mediaItem;
            mProcessState = processState;
        }

        @NonNull
        public MediaItem getMediaItem() {
            return mMediaItem;
        }

        @NonNull
        public ProcessState getProcessState() {
            return mProcessState;
        }
    }

    /**
     * Starts as an empty list rather than null, so current() and observers have a list before
     * anything is added.
     */
    private final MutableLiveData<List<MediaItemState>> mItems = new MutableLiveData<>(Collections.emptyList());

    public MessageMediaPresenter(@NonNull LifecycleOwner owner, @Nullable String accountId) {
        super(owner);
    }

    /**
     * The account the media will be sent from; the items do not depend on it.
     */
    public void updateAccount(@Nullable String accountId) {
    }

    /**
     * The items with their states, in the order added.
     */
    public LiveData<List<MediaItemState>> getMediaItemsInfoLiveData() {
        return mItems;
    }

    /**
     * Adds the media chosen in a picker (content URI to MIME type).
     */
    public void addMedia(@Nullable Map<Uri, String> media) {
        // A null or empty map returns before publishing, so observers are not notified for an
        // empty pick.
        if (media == null || media.isEmpty()) {
            return;
        }
        List<GalleryItem> items = new ArrayList<>();
        for (Map.Entry<Uri, String> entry : media.entrySet()) {
            items.add(new GalleryItem(entry.getKey(), entry.getValue()));
        }
        addMedia(items);
    }

    public void addMedia(@NonNull GalleryItem item) {
        addMedia(Collections.singletonList(item));
    }

    public void addMedia(@NonNull List<GalleryItem> items) {
        // Copies the current list so existing items keep their order and state, and new items are
        // appended after them.
        List<MediaItemState> list = new ArrayList<>(current());
        for (GalleryItem item : items) {
            MediaItem mediaItem = new MediaItem(item);
            // Equality is checked against the whole working list, including items added earlier in
            // this call, so the same item picked twice is added only once.
            boolean known = false;
            for (MediaItemState state : list) {
                if (state.getMediaItem().equals(mediaItem)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                list.add(new MediaItemState(mediaItem, process(mediaItem)));
            }
        }
        // Publishes once per call, however many items were added, and also when every item was a
        // duplicate.
        mItems.setValue(Collections.unmodifiableList(list));
    }

    /**
     * A file URI is checked with File.canRead on its path without being opened. Any other scheme
     * is opened through the ContentResolver and closed at once by try-with-resources. A null
     * stream or any exception thrown while opening gives ERROR.
     */
    private ProcessState process(MediaItem item) {
        Uri uri = item.getUri();
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
                return new File(uri.getPath()).canRead() ? ProcessState.READY : fail(item, "not readable");
            }
            try (InputStream in = AndroidUtil.getContext().getContentResolver().openInputStream(uri)) {
                return in != null ? ProcessState.READY : fail(item, "no content");
            }
        } catch (Exception e) {
            return fail(item, e.toString());
        }
    }

    /**
     * Logs the URI with the reason and returns ERROR, so each failure path in process yields its
     * state in one expression.
     */
    private static ProcessState fail(MediaItem item, String reason) {
        LOG.warning("Media %s failed: %s", item.getUri(), reason);
        return ProcessState.ERROR;
    }

    public void clearAllMediaItems() {
        mItems.setValue(Collections.emptyList());
    }

    /**
     * Drops the items that failed.
     */
    public void clearErrorMediaItems() {
        // Keeps every item not in ERROR, in its existing order.
        List<MediaItemState> list = new ArrayList<>();
        for (MediaItemState state : current()) {
            if (!state.getProcessState().isError()) {
                list.add(state);
            }
        }
        mItems.setValue(Collections.unmodifiableList(list));
    }

    public void deleteMediaItem(@NonNull MediaItem item) {
        // Removes every item equal to the given one. When nothing matches, the same contents are
        // published again as a new list.
        List<MediaItemState> list = new ArrayList<>();
        for (MediaItemState state : current()) {
            if (!state.getMediaItem().equals(item)) {
                list.add(state);
            }
        }
        mItems.setValue(Collections.unmodifiableList(list));
    }

    /**
     * The ready items as they are sent.
     */
    @NonNull
    public ArrayList<GalleryItem> getGalleryItems() {
        // Items in any state other than READY are left out, so an item shown with an error is not
        // sent.
        ArrayList<GalleryItem> result = new ArrayList<>();
        for (MediaItemState state : current()) {
            if (state.getProcessState() == ProcessState.READY) {
                result.add(state.getMediaItem().toGalleryItem());
            }
        }
        return result;
    }

    public boolean hasMediaItems() {
        return !current().isEmpty();
    }

    private List<MediaItemState> current() {
        // LiveData allows a null value, so null is treated as an empty list and callers can
        // iterate without a check.
        List<MediaItemState> list = mItems.getValue();
        return list != null ? list : Collections.emptyList();
    }
}
