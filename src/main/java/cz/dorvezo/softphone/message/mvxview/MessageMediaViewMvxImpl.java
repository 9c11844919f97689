/*
 * Shows the attached media items as rows, each with a name, a processing state and a delete
 * button, and passes clicks on a row or on its delete button to every registered listener. The
 * constructor inflates the strip, adds it to the container and hides it. showMediaItems rebuilds
 * all rows from the given list and shows the strip only when the list is not empty. The disabled
 * flag is kept across rebuilds, so rows created after setDisabled start with their delete button
 * in the matching state.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.R;

import java.util.List;

/**
 * The composer's media strip, inflated from {@code message_media_view} into its container; one
 * {@code message_media_item} per item.
 */
public class MessageMediaViewMvxImpl extends BaseObservableViewMvx<MessageMediaViewMvx.Listener> implements MessageMediaViewMvx {

    private final LayoutInflater mInflater;
    private final LinearLayout mItemsView;
    /**
     * Kept so that rows inflated by later showMediaItems calls get the same state; setDisabled
     * itself reaches only the rows that exist when it is called.
     */
    private boolean mDisabled = false;

    public MessageMediaViewMvxImpl(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        mInflater = inflater;
        setRootView(inflater.inflate(R.layout.message_media_view, container, false));
        container.addView(getRootView());
        mItemsView = findViewById(R.id.message_media_items);
        // Stays hidden until showMediaItems receives a non-empty list.
        getRootView().setVisibility(View.GONE);
    }

    @Override
    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
        for (int i = 0; i < mItemsView.getChildCount(); i++) {
            // Only the delete button is disabled; a click on the row still reaches the listeners.
            mItemsView.getChildAt(i).findViewById(R.id.media_item_delete).setEnabled(!disabled);
        }
    }

    @Override
    public void showMediaItems(List<MessageMediaPresenter.MediaItemState> items) {
        // Every call starts from an empty container, so repeated calls do not pile up rows, and
        // click handlers from the old rows go away with them.
        mItemsView.removeAllViews();
        for (final MessageMediaPresenter.MediaItemState state : items) {
            View row = mInflater.inflate(R.layout.message_media_item, mItemsView, false);
            TextView name = row.findViewById(R.id.media_item_name);
            TextView status = row.findViewById(R.id.media_item_state);
            String segment = state.getMediaItem().getUri().getLastPathSegment();
            // Falls back to the whole URI text when the URI has no last path segment.
            name.setText(segment != null ? segment : state.getMediaItem().getUri().toString());
            switch (state.getProcessState()) {
                case PROCESSING:
                    status.setText(R.string.media_item_processing);
                    break;
                case ERROR:
                    status.setText(R.string.media_item_error);
                    break;
                // Any state other than PROCESSING or ERROR is shown as ready.
                default:
                    status.setText(R.string.media_item_ready);
                    break;
            }
            // The lambda captures this row's state, so each listener is told which item was
            // clicked.
            row.setOnClickListener(v -> {
                for (Listener l : getListeners()) l.onMediaItemClick(state);
            });
            View delete = row.findViewById(R.id.media_item_delete);
            delete.setEnabled(!mDisabled);
            delete.setOnClickListener(v -> {
                for (Listener l : getListeners()) l.onMediaItemDeleteClick(state);
            });
            mItemsView.addView(row);
        }
        // An empty list hides the whole strip.
        getRootView().setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
