package cz.dorvezo.softphone.message.mvxview;

import java.util.List;

/**
 * The media items of the message composer, each with its state and a delete button.
 */
public interface MessageMediaViewMvx {

    /**
     * User actions on the items.
     */
    interface Listener {
        void onMediaItemClick(MessageMediaPresenter.MediaItemState mediaItemState);

        void onMediaItemDeleteClick(MessageMediaPresenter.MediaItemState mediaItemState);
    }

    void registerListener(Listener listener);

    void setDisabled(boolean disabled);

    void showMediaItems(List<MessageMediaPresenter.MediaItemState> items);
}
