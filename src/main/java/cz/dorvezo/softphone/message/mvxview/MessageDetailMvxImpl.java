/*
 * Builds the conversation screen from a layout, forwards user input to the registered listeners
 * and is driven by its owner through the MessageDetailMvx setters. The list reads its rows from a
 * ConversationListModel given in initView, and the same model backs the selection action menu and
 * the scroll reports, so before initView the list and any selection are empty. Sending is gated by
 * two flags, the send-button flag and the compose-disabled flag, which canSend and the button's
 * enabled state both combine. The composer reports typing only when its text switches between
 * empty and non-empty.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.ArrayList;
import java.util.List;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;

/**
 * The conversation screen's view, inflated from {@code activity_message_detail}. The send button
 * tells single tap, double tap and long press apart; a long press on a message starts the
 * selection action menu ({@code messages_selection}).
 */
public class MessageDetailMvxImpl extends BaseObservableViewMvx<MessageDetailMvx.Listener> implements MessageDetailMvx {

    private final Toolbar mToolbar;
    private final View mToolbarInfoView;
    private final TextView mTitleView;
    private final TextView mNumberView;
    private final TextView mAccountView;
    private final ViewGroup mAddressContainer;
    private final ViewGroup mAttachmentsContainer;
    private final ViewGroup mRecorderContainer;
    private final ListView mListView;
    private final TextView mTypingView;
    private final TextView mMediaProgressView;
    private final TextView mNotFoundView;
    private final View mComposeView;
    private final EditText mMessageText;
    private final ImageButton mAttachButton;
    private final View mSendButton;

    /**
     * Null until initView; the adapter, the scroll listener and getSelectedMessages all check for
     * that.
     */
    private ConversationListModel mModel;
    private ConversationActionMenu mActionMenu;
    /**
     * Set while the selection action mode is open, so dismissActionMenu can finish it.
     */
    private ActionMode mActionMode;
    private boolean mComposeDisabled = false;
    private boolean mSendEnabled = true;
    /**
     * Last typing state sent to the listeners; only a change of it is reported.
     */
    private boolean mWasTyping = false;
    private final MessagesAdapter mAdapter = new MessagesAdapter();

    public MessageDetailMvxImpl(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_message_detail, parent, false));
        mToolbar = findViewById(R.id.message_detail_toolbar);
        // Inflated with the toolbar as parent for layout parameters but not attached to it; the
        // owner gets it through getToolbarInfoView.
        mToolbarInfoView = inflater.inflate(R.layout.message_detail_toolbar_info, mToolbar, false);
        mTitleView = mToolbarInfoView.findViewById(R.id.message_detail_title);
        mNumberView = mToolbarInfoView.findViewById(R.id.message_detail_number);
        mAccountView = mToolbarInfoView.findViewById(R.id.message_detail_account);
        mAddressContainer = findViewById(R.id.message_detail_address_container);
        mAttachmentsContainer = findViewById(R.id.message_detail_attachments_container);
        mRecorderContainer = findViewById(R.id.message_detail_recorder_container);
        mListView = findViewById(R.id.message_detail_list);
        mTypingView = findViewById(R.id.message_detail_typing);
        mMediaProgressView = findViewById(R.id.message_detail_media_progress);
        mNotFoundView = findViewById(R.id.message_detail_not_found);
        mComposeView = findViewById(R.id.message_detail_compose);
        mMessageText = findViewById(R.id.message_detail_text);
        mAttachButton = findViewById(R.id.message_detail_attach);
        mSendButton = findViewById(R.id.message_detail_send);

        mToolbarInfoView.setOnClickListener(v -> {
            for (Listener l : getListeners()) l.onContactInfoClicked();
        });
        mAccountView.setOnClickListener(v -> {
            for (Listener l : getListeners()) l.onSelectAccountClicked();
        });
        setupComposer();
        setupList();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupComposer() {
        mMessageText.addTextChangedListener((TextChangedListener) s -> {
            // Only the switch between empty and non-empty text is reported: typing "a" then "ab"
            // sends true once, and deleting back to "" sends false once.
            boolean typing = s.length() > 0;
            if (typing != mWasTyping) {
                mWasTyping = typing;
                for (Listener l : getListeners()) l.sendComposingMessage(typing);
            }
        });

        // onDown returns true so the detector keeps receiving the rest of the gesture; the touch
        // listener then consumes those events, so taps are decided here rather than by the
        // button's own click handling.
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed single taps arrive only after the double-tap timeout, so the first tap
                // of a double tap never sends a single tap as well.
                sendSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (canSend()) {
                    for (Listener l : getListeners()) l.onSendMessageDoubleTap();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Each gesture path checks canSend separately, because a disabled state can change
                // between taps.
                if (canSend()) {
                    for (Listener l : getListeners()) l.onSendMessageLongPressed();
                }
            }
        });
        // Touches go through the detector; performClick (accessibility, tests) counts as a single tap.
        mSendButton.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
        mSendButton.setOnClickListener(v -> sendSingleTap());
        // Returning true consumes the long click, so no click follows it.
        mSendButton.setOnLongClickListener(v -> {
            if (canSend()) {
                for (Listener l : getListeners()) l.onSendMessageLongPressed();
            }
            return true;
        });

        mAttachButton.setOnClickListener(v -> {
            // The menu is built anew on each click; its ids are the activity's constants, in the
            // order voice, document, camera, gallery.
            PopupMenu menu = new PopupMenu(getContext(), v);
            menu.getMenu().add(Menu.NONE, MessageDetailActivity.MENU_VOICE, 0, R.string.attach_voice);
            menu.getMenu().add(Menu.NONE, MessageDetailActivity.MENU_DOCUMENTS, 1, R.string.attach_document);
            menu.getMenu().add(Menu.NONE, MessageDetailActivity.MENU_CAMERA, 2, R.string.attach_camera);
            menu.getMenu().add(Menu.NONE, MessageDetailActivity.MENU_GALLERY, 3, R.string.attach_gallery);
            menu.setOnMenuItemClickListener(this::onAttachMenuItem);
            menu.show();
        });
    }

    /**
     * Runs an item of the attach menu (ids {@code MessageDetailActivity.MENU_VOICE} ... {@code MENU_GALLERY}).
     */
    public boolean onAttachMenuItem(MenuItem item) {
        // Each listener receives the same request: documents open with any mime type and multiple
        // choice, gallery with images and multiple choice, camera with single choice; an unknown
        // id returns false at the first listener.
        for (Listener l : getListeners()) {
            switch (item.getItemId()) {
                case MessageDetailActivity.MENU_VOICE:
                    l.openVoiceRecording();
                    break;
                case MessageDetailActivity.MENU_DOCUMENTS:
                    l.openDocument("*/*", true);
                    break;
                case MessageDetailActivity.MENU_CAMERA:
                    l.openCamera(false, false);
                    break;
                case MessageDetailActivity.MENU_GALLERY:
                    l.openGallery("image/*", false, true);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    private void sendSingleTap() {
        if (canSend()) {
            for (Listener l : getListeners()) l.onSendMessageSingleTap();
        }
    }

    private boolean canSend() {
        // Both flags must allow it: for example enableSendButton(true) while the composer is
        // disabled still blocks every send gesture.
        return mSendEnabled && !mComposeDisabled;
    }

    private void setupList() {
        mListView.setAdapter(mAdapter);
        // Multiple-modal mode starts the action mode on a long press of a row and lets more rows
        // be checked while it is open.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            for (Listener l : getListeners()) l.onMessageAttachmentClicked(position);
        });
        mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Invalidating makes onPrepareActionMode run again, so the menu is rebuilt for the
                // new selection.
                mode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mActionMode = mode;
                mode.getMenuInflater().inflate(R.menu.messages_selection, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (mActionMenu != null) {
                    mActionMenu.onUpdateActionMenu(menu, getSelectedMessages());
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The mode closes only when the handler reports the action done; otherwise the
                // selection stays for another action.
                if (mActionMenu != null && mActionMenu.onActionMenuItemClick(item.getItemId(), getSelectedMessages())) {
                    mode.finish();
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reports only when scrolling stops. The last visible position is clamped to the
                // model's last index; with 10 messages and position 9 in view, both
                // onScrollStateChanged(9) and onScrollFinished(9) fire, and with position 5 only
                // onScrollStateChanged(5).
                if (scrollState == SCROLL_STATE_IDLE && mModel != null && mModel.getCount() > 0) {
                    int last = Math.min(view.getLastVisiblePosition(), mModel.getCount() - 1);
                    if (last >= 0) {
                        for (Listener l : getListeners()) l.onScrollStateChanged(last);
                        if (last == mModel.getCount() - 1) {
                            for (Listener l : getListeners()) l.onScrollFinished(last);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The messages checked in the list.
     */
    @NonNull
    public List<MessageEvent> getSelectedMessages() {
        List<MessageEvent> selected = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // Checked positions are null when the list has no choice mode, and the model is null
        // before initView; both give an empty selection.
        if (checked == null || mModel == null) {
            return selected;
        }
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            // Entries that are unchecked or beyond the model's current count, such as checks left
            // after the list shrank, are skipped.
            if (checked.valueAt(i) && position < mModel.getCount()) {
                selected.add(mModel.getItem(position));
            }
        }
        return selected;
    }

    //region MessageDetailMvx
    @Override
    public ViewGroup getAttachmentsViewContainer() {
        return mAttachmentsContainer;
    }

    @Override
    public ViewGroup getAddressViewContainer() {
        return mAddressContainer;
    }

    @Override
    public ViewGroup getRecorderViewContainer() {
        return mRecorderContainer;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public View getToolbarInfoView() {
        return mToolbarInfoView;
    }

    @Override
    public View getEventListView() {
        return mListView;
    }

    @NonNull
    @Override
    public String getMessageText() {
        // Always returns a string, empty when the widget holds no text.
        return mMessageText.getText() != null ? mMessageText.getText().toString() : "";
    }

    @Override
    public void setMessageText(String text, int cursorPosition) {
        mMessageText.setText(text);
        // The cursor must lie within the new text: for "hello" (length 5), 5 puts it at the end,
        // while 6 or -1 leave the widget's own placement.
        if (cursorPosition >= 0 && cursorPosition <= mMessageText.length()) {
            mMessageText.setSelection(cursorPosition);
        }
    }

    @Override
    public void showComposeMessageView(boolean show) {
        mComposeView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showComposeViewEdit(Window window) {
        mMessageText.requestFocus();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void enableSendButton(boolean enable) {
        mSendEnabled = enable;
        // The stored flag stays as given even while the composer is disabled, so re-enabling the
        // composer restores the button.
        mSendButton.setEnabled(enable && !mComposeDisabled);
    }

    @Override
    public boolean isComposeViewDisabled() {
        return mComposeDisabled;
    }

    @Override
    public void setComposeViewDisabled(boolean disabled) {
        mComposeDisabled = disabled;
        mMessageText.setEnabled(!disabled);
        mAttachButton.setEnabled(!disabled);
        // Mirrors enableSendButton, so the button is enabled only when both flags allow it,
        // whichever setter runs last.
        mSendButton.setEnabled(!disabled && mSendEnabled);
    }

    @Override
    public void setComposeViewMode(boolean noMedia) {
        // The hint changes with whether the composer holds media.
        mMessageText.setHint(noMedia ? R.string.message_hint : R.string.message_hint_caption);
    }

    @Override
    public void clearComposeView() {
        // Clearing fires the text watcher, so listeners get sendComposingMessage(false) if the
        // text was non-empty.
        mMessageText.setText("");
    }

    @Override
    public void showToolbar(boolean show) {
        mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showNotFoundAlert() {
        mNotFoundView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMediaInProgress(MessageEvent messageEvent) {
        // The count goes in twice: once to pick the plural form and once as the format argument.
        mMediaProgressView.setText(getContext().getResources().getQuantityString(R.plurals.message_media_sending,
                messageEvent.getAttachmentCount(), messageEvent.getAttachmentCount()));
        mMediaProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMediaInProgress() {
        mMediaProgressView.setVisibility(View.GONE);
    }

    @Override
    public void setupMediaInProgress(List<GalleryItem> galleryItems) {
        // Null or empty input leaves the progress view as it was; it does not hide it.
        if (galleryItems == null || galleryItems.isEmpty()) {
            return;
        }
        mMediaProgressView.setText(getContext().getResources().getQuantityString(R.plurals.message_media_sending,
                galleryItems.size(), galleryItems.size()));
        mMediaProgressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshMessagesList() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void scrollListToEnd(boolean smooth) {
        // Uses the adapter's count, which is 0 before initView, so the method then does nothing.
        int last = mAdapter.getCount() - 1;
        if (last < 0) {
            return;
        }
        if (smooth) {
            mListView.smoothScrollToPosition(last);
        } else {
            mListView.setSelection(last);
        }
        // The end of the conversation is in view now, so its messages count as seen.
        if (mModel != null && mModel.getCount() > 0) {
            // Notifies with the last index, the same value the idle scroll listener would report
            // at the end.
            for (Listener l : getListeners()) l.onScrollFinished(last);
        }
    }

    @Override
    public void showTypingStatus(boolean typing) {
        mTypingView.setVisibility(typing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dismissActionMenu() {
        // Finishing the mode runs onDestroyActionMode, which clears mActionMode; the checks are
        // cleared anyway, so no stale selection remains without a mode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mListView.clearChoices();
    }

    @Override
    public void initView(@NonNull ConversationListModel model, @NonNull ConversationActionMenu actionMenu) {
        // Until this runs the list shows no rows; the model and menu handler are kept for all
        // later list callbacks.
        mModel = model;
        mActionMenu = actionMenu;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setTitleText(String title) {
        mTitleView.setText(title);
    }

    @Override
    public void setContactNameText(String name) {
        // Writes the same view as setTitleText, so whichever runs last sets the shown title.
        mTitleView.setText(name);
    }

    @Override
    public void setContactNumberText(String number) {
        mNumberView.setText(number);
        // Null or empty numbers hide the line; any other text shows it.
        mNumberView.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setupContactInfo(String title, boolean uniqueContact) {
        mTitleView.setText(title);
        // A unique contact leaves the number line's visibility as setContactNumberText set it.
        if (!uniqueContact) {
            mNumberView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSendingAccount(@Nullable String accountName) {
        mAccountView.setText(accountName);
        // Only null hides the account; an empty name still shows an empty, clickable view.
        mAccountView.setVisibility(accountName == null ? View.GONE : View.VISIBLE);
    }
    //endregion

    /**
     * Rows of the message list: the text, the number of attachments and the state.
     */
    private final class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mModel != null ? mModel.getCount() : 0;
        }

        @Override
        public MessageEvent getItem(int position) {
            // Called only for positions below getCount, which is 0 while mModel is null.
            return mModel.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Messages that were never stored have no id yet, so positions serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in full below, so no field keeps a value from an earlier
            // message.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_row, parent, false);
            MessageEvent event = getItem(position);
            TextView body = view.findViewById(R.id.message_row_body);
            TextView info = view.findViewById(R.id.message_row_info);
            body.setText(event.getBody());
            // Outgoing messages align to the end and incoming ones to the start; the info line
            // copies this alignment.
            body.setGravity(event.getDirection() == Event.DIRECTION_OUTGOING ? android.view.Gravity.END : android.view.Gravity.START);
            StringBuilder text = new StringBuilder();
            if (event.getAttachmentCount() > 0) {
                text.append(parent.getResources().getQuantityString(R.plurals.message_attachments,
                        event.getAttachmentCount(), event.getAttachmentCount()));
            }
            if (event.getDirection() == Event.DIRECTION_OUTGOING) {
                if (text.length() > 0) text.append(" · ");
                // Status precedence is failed, then still initial (sending), then sent; an
                // outgoing message with 2 attachments that is neither failed nor initial shows the
                // attachment text, the separator, then the sent text.
                text.append(parent.getResources().getString(event.getResult() == MessageEvent.RESULT_FAILED ? R.string.message_info_failed
                        : event.isInitial() ? R.string.message_info_sending : R.string.message_info_sent));
            }
            info.setText(text);
            // Incoming messages without attachments get an empty info line.
            info.setGravity(body.getGravity());
            return view;
        }
    }
}
