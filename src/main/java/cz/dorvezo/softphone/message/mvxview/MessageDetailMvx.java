package cz.dorvezo.softphone.message.mvxview;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.Collection;
import java.util.List;

/**
 * The conversation screen's view: toolbar with the chat info, the message list with its selection
 * action menu, the composer, and containers for the address bar, the attachments and the voice
 * recorder.
 */
public interface MessageDetailMvx {

    /**
     * The messages shown in the list.
     */
    interface ConversationListModel {
        int getCount();

        MessageEvent getItem(int position);
    }

    /**
     * Fills and handles the action menu of selected messages.
     */
    interface ConversationActionMenu {
        void onUpdateActionMenu(Menu menu, Collection<MessageEvent> selectedMessages);

        /**
         * @return true when the action is done and the menu closes
         */
        boolean onActionMenuItemClick(int itemId, Collection<MessageEvent> selectedMessages);
    }

    /**
     * User actions on the view.
     */
    interface Listener {
        void sendComposingMessage(boolean isTyping);

        void onMessageAttachmentClicked(int position);

        void onScrollFinished(int position);

        void onScrollStateChanged(int position);

        void onDownloadRequested(long eventId, List<Long> attachmentIndexes, boolean autodownload);

        void onContactInfoClicked();

        void onSelectAccountClicked();

        void openVoiceRecording();

        void openDocument(@NonNull String mimeType, boolean multiple);

        void openGallery(@NonNull String mimeType, boolean flipCamera, boolean multiple);

        void openCamera(boolean flipCamera, boolean multiple);

        void onSendMessageSingleTap();

        void onSendMessageDoubleTap();

        void onSendMessageLongPressed();
    }

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);

    View getRootView();

    ViewGroup getAttachmentsViewContainer();

    ViewGroup getAddressViewContainer();

    ViewGroup getRecorderViewContainer();

    Toolbar getToolbar();

    View getToolbarInfoView();

    View getEventListView();

    /**
     * The composer's text (never null).
     */
    @NonNull
    String getMessageText();

    /**
     * Sets the composer's text; the cursor goes to the position, or stays where the widget puts it
     * when negative.
     */
    void setMessageText(String text, int cursorPosition);

    void showComposeMessageView(boolean show);

    /**
     * Focuses the composer and opens the keyboard.
     */
    void showComposeViewEdit(Window window);

    void enableSendButton(boolean enable);

    boolean isComposeViewDisabled();

    void setComposeViewDisabled(boolean disabled);

    /**
     * @param noMedia true when the composer holds no media items
     */
    void setComposeViewMode(boolean noMedia);

    void clearComposeView();

    void showToolbar(boolean show);

    /**
     * Shows that the conversation cannot be found or joined.
     */
    void showNotFoundAlert();

    void showMediaInProgress(MessageEvent messageEvent);

    void hideMediaInProgress();

    void setupMediaInProgress(List<GalleryItem> galleryItems);

    void refreshMessagesList();

    void scrollListToEnd(boolean smooth);

    void showTypingStatus(boolean typing);

    void dismissActionMenu();

    void initView(@NonNull ConversationListModel model, @NonNull ConversationActionMenu actionMenu);

    void setTitleText(String title);

    void setContactNameText(String name);

    void setContactNumberText(String number);

    /**
     * @param uniqueContact true for a one-party chat with a single number
     */
    void setupContactInfo(String title, boolean uniqueContact);

    /**
     * Shows the sending account's name; null hides it.
     */
    void setSendingAccount(@Nullable String accountName);
}
