/*
 * Shows one messaging conversation and its compose area, or, in address-bar mode, lets the user
 * pick recipients before a conversation exists. The view objects report user actions to this
 * activity through listener interfaces, and it passes them on to the presenters and the
 * MessageHandler service. Results flow back as LiveData from the handler and presenters, and the
 * activity turns them into view updates. The displayed stream is held by the detail presenter, and
 * the view mode and the selected account are kept here. In onCreate the views must exist before
 * the presenters, and the view mode must be set before a stream is loaded. Sending from address
 * mode first builds the stream from the recipients and then switches to top-bar mode.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import org.jetbrains.annotations.NotNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.media.MediaRequestContract;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.data.MediaItem;
import cz.dorvezo.softphone.message.handler.DraftData;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.handler.ProcessingInfo;
import cz.dorvezo.softphone.message.handler.TypingStatusInfo;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvx;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvxImpl;
import cz.dorvezo.softphone.message.mvxview.AddressViewPresenter;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvxImpl;
import cz.dorvezo.softphone.message.mvxview.MessageDetailPresenter;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;
import cz.dorvezo.softphone.message.mvxview.MessageMediaViewMvx;
import cz.dorvezo.softphone.message.mvxview.MessageMediaViewMvxImpl;
import cz.dorvezo.softphone.message.mvxview.VoiceRecorderMvx;
import cz.dorvezo.softphone.message.mvxview.VoiceRecorderMvxImpl;
import cz.dorvezo.softphone.message.mvxview.VoiceRecorderPresenter;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Acts as the listener for every view and dialog of the screen, so user events from all of them
 * meet in this class.
 */
public class MessageDetailActivity extends cz.dorvezo.app.Activity implements
		MessageDetailMvx.Listener, AddressViewMvx.Listener,
		VoiceRecorderMvx.Listener, VoiceRecorderPresenter.Listener,
		MessageMediaViewMvx.Listener, MessageDetailMvx.ConversationActionMenu,
		MessagesDeleteDialog.DialogInterface,
		MessageMediaErrorDialog.DialogInterface {

	private static final int REQUEST_MEDIA = 1;
	private static final int REQUEST_OPEN_VIDEO = 2;
	private static final int REQUEST_OPEN_IMAGE = 3;
	private static final int REQUEST_MANAGE_GROUP_CHAT = 4;
	private static final int REQUEST_FORWARD_MESSAGE = 5;

	private MessageDetailMvx mMessageDetailMvx;
	private MessageDetailPresenter mMessageDetailPresenter;

	private MessageHandler mMessageHandler;
	private MessageMediaViewMvx mMessageMediaViewMvx;
	private MessageMediaPresenter mMessageMediaPresenter;
	private AddressViewMvx mAddressViewMvx;
	private AddressViewPresenter mAddressViewPresenter;
	private VoiceRecorderMvx mVoiceRecorderMvx;
	private VoiceRecorderPresenter mVoiceRecorderPresenter;
	/**
	 * Account that outgoing messages use. It stays null until inferSelectedAccount, the account
	 * dialog or prepareAndSendMessage sets it.
	 */
	private String mSelectedAccountId;
	public static final Log LOG = new Log(MessageDetailActivity.class);
	/**
	 * These result launchers are registered at the end of onCreate, so they can only be launched
	 * from user actions that happen after creation.
	 */
	private ActivityResultLauncher<MediaRequestContract.Params> mMediaLauncher;
	private ActivityResultLauncher<RecentConversationsActivity.Contract.Params> mRecentConversationLauncher;
	private ActivityResultLauncher<EventStream> mManageGroupChatLauncher;
	/**
	 * Chat name that updateTopBar and updateChatTitle fill in; the media viewers get it as their
	 * title.
	 */
	private String mTitle;

	/**
	 * Ids for the message selection action menu, matched with if-chains in onActionMenuItemClick
	 * and shown or hidden in onUpdateActionMenu.
	 */
	private final int MENU_ITEM_DELETE_MESSAGES = R.id.messages_selection_action_delete;
	private final int MENU_ITEM_DELETE_ATTACHMENT = R.id.messages_selection_action_delete_attachment;
	private final int MENU_ITEM_COPY = R.id.messages_selection_action_copy;
	private final int MENU_ITEM_RESEND = R.id.messages_selection_action_resend;
	private final int MENU_ITEM_SHARE = R.id.messages_selection_action_share;
	private final int MENU_ITEM_DOWNLOAD = R.id.messages_selection_action_download;
	private final int MENU_ITEM_SEND_OFFNET_MESSAGE = R.id.messages_selection_action_send_off_net_message;
	private final int MENU_ITEM_MESSAGE_INFO = R.id.messages_selection_action_info;
	private final int MENU_ITEM_FORWARD = R.id.messages_selection_action_forward;
	private final int MENU_ITEM_AUTO_DELETE = R.id.messages_selection_action_enable_auto_delete;
	private final int MENU_ITEM_PREVENT_DELETE = R.id.messages_selection_action_prevent_auto_delete;

	/**
	 * Item ids for the options panel. onCreatePanelMenu adds DELETE, CALL and PEOPLE_OPTIONS, and
	 * onOptionsItemSelected dispatches on them.
	 */
	public static final int MENU_DELETE = 0;
	public static final int MENU_CALL = 1;
	public static final int MENU_PEOPLE_OPTIONS = 2;
	public static final int MENU_VOICE = 3;
	public static final int MENU_DOCUMENTS = 4;
	public static final int MENU_CAMERA = 5;
	public static final int MENU_GALLERY = 6;

	/**
	 * ADDRESS_BAR shows the recipient input and hides the toolbar; TOP_BAR shows the toolbar with
	 * the chat name and contact.
	 */
	public static final int MODE_ADDRESS_BAR = 2;
	public static final int MODE_TOP_BAR = 3;

	/**
	 * Lint-only marker, kept at source retention, that limits annotated int parameters to the two
	 * mode constants.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({MODE_ADDRESS_BAR, MODE_TOP_BAR})
	public @interface ViewMode {
	}

	/**
	 * Taken from the intent or the saved state in onCreate, and switched to TOP_BAR when the first
	 * message is sent from address mode.
	 */
	private int mViewMode = MODE_TOP_BAR;

	/**
	 * Built by updateTopBar only for single-party streams; the phone number picker in
	 * onContactInfoClicked reads it.
	 */
	private Contact mContact;
	/**
	 * Set when the requested stream cannot be loaded, so that later recording-state updates do not
	 * show the recorder or compose views again.
	 */
	private boolean mIsAllInteractionDenied = false;

	/**
	 * Sends the local typing indicator for the displayed stream. It does nothing while no stream
	 * exists, for example in address mode before any recipient is chosen.
	 */
	@Override
	public void sendComposingMessage(boolean isTyping) {
		if (getDisplayedStreamKey() == null) {
			return;
		}
		mMessageHandler.sendComposingMessage(getDisplayedStreamKey(), isTyping);
	}

	/**
	 * The order matters: the detail view is built first because the media, address and recorder
	 * views are inflated into its containers. The presenters come next, then the view mode, and
	 * only after that the stream load, because updateViewMode reads the presenter's stream.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessageHandler = getService(MessageHandler.class);
		mMessageDetailMvx = new MessageDetailMvxImpl(getLayoutInflater(), null);
		mMessageDetailMvx.registerListener(this);
		// One processing update drives both the in-progress attachment banner and the enabled
		// state of the compose view.
		mMessageHandler.getMessagesProcessing().observe(this, info -> {
			updateMediaProgressView(info);
			updateComposeView(info);
		});
		mMessageHandler.getMessagesDeleting().observe(this,
				this::updateMessagesDeletionProgress);
		mMessageHandler.getStreamsDeleting().observe(this,
				this::updateStreamDeletionProgress);
		mMessageHandler.getTypingStatus().observe(this,
				this::updateTypingStatusView);
		// The handler reports stream keys that were replaced by new ones; onStreamReplaced reloads
		// the conversation if it is the one on screen.
		mMessageHandler.getStreamKeyChanges().observe(this,
				this::onStreamReplaced);
		mMessageMediaViewMvx = new MessageMediaViewMvxImpl(getLayoutInflater(),
				mMessageDetailMvx.getAttachmentsViewContainer());
		mMessageMediaViewMvx.registerListener(this);

		// Recipient suggestions in the address view come only from contacts that have a phone
		// number and pass the current contact filter.
		final ContactLoader contactLoader = new ContactLoader(
				ContactFilterHelper.getCurrentContactFilter(),
				ContactLoader.ContentFilter.HasPhoneNumber);

		ImageLoader imageLoader = ImageLoader.create(this);

		mAddressViewMvx = new AddressViewMvxImpl(this, this,
				mMessageDetailMvx.getAddressViewContainer(), contactLoader,
				imageLoader);
		mAddressViewMvx.registerListener(this);
		mVoiceRecorderMvx = new VoiceRecorderMvxImpl(getLayoutInflater(),
				mMessageDetailMvx.getRecorderViewContainer());
		mVoiceRecorderMvx.registerListener(this);
		// The content view is set after the child views are attached to the root, so the whole
		// tree is shown at once.
		setContentView(mMessageDetailMvx.getRootView());
		mMessageDetailPresenter = new MessageDetailPresenter(this);
		mMessageDetailPresenter.getEventStreamUpdates()
				.observe(this, this::onStreamUpdated);
		mMessageDetailPresenter.getEventListUpdates()
				.observe(this, this::onEventsUpdated);
		if (mMessageMediaPresenter == null) {
			mMessageMediaPresenter = new MessageMediaPresenter(this,
					mMessageDetailPresenter.getRecentMessagingAccountId());
		} else {
			mMessageMediaPresenter.updateLifecycleOwner(this);
			mMessageMediaPresenter
					.updateAccount(mMessageDetailPresenter.getRecentMessagingAccountId());
		}
		// Each change to the attached media list updates the attachment strip, the compose enabled
		// state and the error dialog.
		mMessageMediaPresenter.getMediaItemsInfoLiveData().observe(this, this::updateMessageComposeMedia);
		mAddressViewPresenter = new AddressViewPresenter();
		mVoiceRecorderPresenter = new VoiceRecorderPresenter(this);
		mVoiceRecorderPresenter.registerListener(this);
		mVoiceRecorderPresenter.getIsVoiceRecording()
				.observe(this, isRecording -> {
							// After a not-found stream, the compose view is left hidden and
							// recording state changes are ignored.
							if (mIsAllInteractionDenied) {
								return;
							}
							// Recording swaps the recorder panel in and hides the compose view;
							// stopping swaps them back.
							mVoiceRecorderMvx.getRootView()
									.setVisibility(isRecording ? View.VISIBLE : View.GONE);
							mVoiceRecorderMvx.showRecording(isRecording);
							mMessageDetailMvx.showComposeMessageView(!isRecording);
						}
				);

		// On first start the mode comes from the intent, and after recreation from the saved
		// bundle. Both fall back to TOP_BAR.
		if (savedInstanceState == null) {
			updateViewMode(getIntent().getExtras() != null
					? getIntent().getExtras().getInt(Contract.EXTRA_TOP_MODE,
					MODE_TOP_BAR)
					: MODE_TOP_BAR);
		} else {
			updateViewMode(savedInstanceState.getInt(Contract.EXTRA_TOP_MODE,
					MODE_TOP_BAR));
		}

		// The keyboard is raised only on first creation, so a rotation does not pop it up again.
		final boolean showKeyboard = savedInstanceState == null
				&& getIntent().getBooleanExtra(
				Contract.EXTRA_SHOW_KEYBOARD, false);

		if (mViewMode == MODE_ADDRESS_BAR) {
			// In address mode the send button is enabled only while at least one recipient is
			// entered.
			mAddressViewMvx.getRecipientsList().observe(this, recipients -> {
				mMessageDetailMvx.enableSendButton(!recipients.isEmpty());
			});
			if (showKeyboard) {
				mAddressViewMvx.showAddressInputEdit(getWindow());
			}
		} else {
			// A null or empty key, or a key the presenter cannot load, leads to the not-found
			// alert and blocks further interaction.
			final String streamKey = resolveStreamKey(savedInstanceState);
			if (!loadAndDisplayStream(streamKey)) {
				mIsAllInteractionDenied = true;
				mMessageDetailMvx.showNotFoundAlert();
				mMessageDetailMvx.showComposeMessageView(false);
			} else {
				if (showKeyboard) {
					mMessageDetailMvx.showComposeViewEdit(getWindow());
				}
			}
		}
		// Long presses on the message list open a context menu; onDestroy removes this
		// registration.
		registerForContextMenu(mMessageDetailMvx.getEventListView());
		final Intent intent = getIntent();
		// A data Uri on the intent is treated as shared media and sent at once together with the
		// "extra_message" text. shareMediaContent returns early when no stream is loaded, as in
		// address mode.
		if (intent.getData() != null) {
			Uri mediaUri = intent.getData();
			ArrayList<GalleryItem> mediaList = new ArrayList<>();
			mediaList.add(new GalleryItem(mediaUri, FileUtil.getMimeType(mediaUri)));
			shareMediaContent(intent.getStringExtra("extra_message"), mediaList);
		}

		// Prefills the compose field with text that the caller put in through
		// IntentBuilder.message.
		final String message = getIntent().getStringExtra(Contract.EXTRA_MESSAGE);
		if (!TextUtils.isEmpty(message)) {
			mMessageDetailMvx.setMessageText(message, -1);
		}

		// The toolbar serves as the action bar. It shows the custom contact info view and the up
		// arrow, with the standard title hidden.
		setSupportActionBar(mMessageDetailMvx.getToolbar());
		getSupportActionBar()
				.setCustomView(mMessageDetailMvx.getToolbarInfoView());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
		// Picked media are added straight to the media presenter. A chosen recent conversation is
		// a stream key that is loaded in place, and a finished group-management flow closes this
		// screen after the title is refreshed.
		mMediaLauncher = registerForActivityResult(new MediaRequestContract(),
				media -> mMessageMediaPresenter
						.addMedia(media));
		mRecentConversationLauncher = registerForActivityResult(
				new RecentConversationsActivity.Contract(),
				this::loadAndDisplayStream);

		mManageGroupChatLauncher = registerForActivityResult(
				new CreateManageGroupChatActivity.Contract(), finished -> {
					updateChatTitle();
					if (finished) {
						finish();
					}
				});
	}

	/**
	 * Resolves the key in this order: saved bundle key; then the intent stream key; then a stream
	 * found for the party built from the intent URI. It returns null if none of these extras is
	 * present, and loadAndDisplayStream then reports failure.
	 */
	private String resolveStreamKey(Bundle savedInstanceState) {
		String streamKey;
		if (savedInstanceState == null) {
			streamKey = getIntent().getStringExtra(Contract.EXTRA_STREAM_KEY);
			if (streamKey == null) {
				final String newStreamUri = getIntent().getStringExtra(Contract.EXTRA_STREAM_URI);
				if (newStreamUri != null) {
					final StreamParty streamParty = new StreamParty(newStreamUri);
					// requireNonNull throws if EventStream.getSingle returns no stream for the
					// party.
					EventStream eventStream = EventStream.getSingle(streamParty.match(null), true);
					Objects.requireNonNull(eventStream);
					streamKey = eventStream.key;
				}
			}
		} else {
			streamKey = savedInstanceState.getString(Contract.EXTRA_STREAM_KEY);
		}
		return streamKey;
	}

	/**
	 * Stores the mode and shows the matching top area. In ADDRESS_BAR mode the contact list is
	 * shown only while no stream is loaded yet. In TOP_BAR mode with a stream, the top bar is
	 * refreshed and a saved draft is restored, but only if the compose area is empty, so text
	 * already typed is not overwritten.
	 */
	private void updateViewMode(@ViewMode int viewMode) {
		mViewMode = viewMode;
		EventStream eventStream = mMessageDetailPresenter.getEventStream();
		switch (viewMode) {
			case MODE_ADDRESS_BAR:
				mMessageDetailMvx.showToolbar(false);
				mAddressViewMvx.getRootView().setVisibility(View.VISIBLE);
				mAddressViewMvx.showContactList(eventStream == null);
				break;
			case MODE_TOP_BAR:
				mMessageDetailMvx.showToolbar(true);
				mAddressViewMvx.getRootView().setVisibility(View.GONE);
				mAddressViewMvx.showContactList(false);
				if (eventStream != null) {
					updateTopBar(eventStream);
					if (!hasPendingMessageContent()) {
						showDraft();
					}
				}
		}
	}

	/**
	 * Skipped while the draft is still being processed, because showDraft controls the compose
	 * state then. If pending events exist for this stream, the compose view is disabled only when
	 * an initial event carries dial-action options. Otherwise a disabled compose view is enabled
	 * again.
	 */
	private void updateComposeView(ProcessingInfo info) {
		if (mMessageHandler.isDraftProcessing(getDisplayedStreamKey())) {
			return;
		}
		if (info.hasEvents(getDisplayedStreamKey())) {
			boolean hasDialActionOptions = false;
			for (MessageEvent messageEvent : info
					.getEvents(getDisplayedStreamKey())) {
				if (messageEvent.isInitial() && DialActionSet.hasOptions(
						messageEvent)) {
					hasDialActionOptions = true;
					break;
				}
			}
			disableComposeView(hasDialActionOptions);
		} else {
			if (mMessageDetailMvx.isComposeViewDisabled()) {
				disableComposeView(false);
			}
		}
	}

	/**
	 * Text input and media strip are toggled together, so the user cannot add attachments while
	 * typing is blocked.
	 */
	private void disableComposeView(boolean disable) {
		mMessageDetailMvx.setComposeViewDisabled(disable);
		mMessageMediaViewMvx.setDisabled(disable);
	}

	/**
	 * Clears both the text and the attached media items.
	 */
	private void clearComposeView() {
		mMessageDetailMvx.clearComposeView();
		mMessageMediaPresenter.clearAllMediaItems();
	}

	/**
	 * Compose is disabled while a draft is processing, while any item is still processing, or
	 * while any item is in error. The error dialog waits until nothing is in process. For example,
	 * one item in error and one still processing gives no dialog until the second one finishes.
	 */
	private void updateMessageComposeMedia(List<MessageMediaPresenter.MediaItemState> mediaItemStateList) {
		final EventStream eventStream = mMessageDetailPresenter.getEventStream();
		final boolean isDraftsProcessing = eventStream != null && mMessageHandler.isDraftProcessing(eventStream.key);
		final boolean hasMediaInProcess = mediaItemStateList.stream().map(MessageMediaPresenter.MediaItemState::getProcessState).anyMatch(MessageMediaPresenter.ProcessState::isInProcess);
		final boolean hasErrorMediaItems = mediaItemStateList.stream().map(MessageMediaPresenter.MediaItemState::getProcessState).anyMatch(MessageMediaPresenter.ProcessState::isError);

		mMessageMediaViewMvx.showMediaItems(mediaItemStateList);
		mMessageDetailMvx.setComposeViewDisabled(isDraftsProcessing
				|| hasMediaInProcess || hasErrorMediaItems);
		// An empty media list selects the text-only compose layout.
		mMessageDetailMvx.setComposeViewMode(mediaItemStateList.isEmpty());

		if (hasErrorMediaItems && !hasMediaInProcess) {
			showMessagesMediaErrorDialog();
		}
	}

	/**
	 * Picks the first pending initial message of this stream that has at least one attachment and
	 * no dial-action options, and shows its upload progress. If there is none, the banner is
	 * hidden.
	 */
	private void updateMediaProgressView(ProcessingInfo info) {
		if (info.hasEvents(getDisplayedStreamKey())) {
			MessageEvent messageToSend = null;
			for (MessageEvent messageEvent : info
					.getEvents(getDisplayedStreamKey())) {
				if (!messageEvent.isInitial() || messageEvent.getAttachmentCount() <= 0) {
					continue;
				}
				if (DialActionSet.hasOptions(messageEvent)) {
					continue;
				}
				messageToSend = messageEvent;
				break;
			}

			if (messageToSend != null) {
				mMessageDetailMvx.showMediaInProgress(messageToSend);
				return;
			}
		}
		mMessageDetailMvx.hideMediaInProgress();

	}

	/**
	 * Only refreshes the list; the processing info itself is not used.
	 */
	private void updateMessagesDeletionProgress(ProcessingInfo info) {
		mMessageDetailMvx.refreshMessagesList();
	}

	/**
	 * Only refreshes the list; the set of stream keys being deleted is not used.
	 */
	private void updateStreamDeletionProgress(Set<String> info) {
		mMessageDetailMvx.refreshMessagesList();
	}

	/**
	 * The view changes only when typing status is active for this stream and a value is known; a
	 * null value leaves the indicator as it is.
	 */
	private void updateTypingStatusView(TypingStatusInfo info) {
		if (info.isActive(getDisplayedStreamKey())) {
			final Boolean isTyping = info.getTyping(getDisplayedStreamKey());
			if (isTyping != null) {
				mMessageDetailMvx.showTypingStatus(isTyping);
			}
		}
	}

	/**
	 * Attachment taps are ignored in recipient-edit mode; the position indexes the presenter's
	 * conversation model.
	 */
	@Override
	public void onMessageAttachmentClicked(int position) {
		if (isInRecipientEditMode()) {
			return;
		}
		MessageDetailMvx.ConversationListModel items = mMessageDetailPresenter.getModel();
		handleItemClicked(items.getItem(position));
	}

	/**
	 * Reaching the end of the scroll marks every message of the displayed stream as read.
	 */
	@Override
	public void onScrollFinished(int position) {
		mMessageHandler.markMessagesRead(mMessageDetailPresenter.getEventStream().key);
	}

	/**
	 * Marks messages read up to the timestamp of the item at this position, but only if that item
	 * is unread.
	 */
	@Override
	public void onScrollStateChanged(int position) {
		final MessageDetailMvx.ConversationListModel items = mMessageDetailPresenter.getModel();
		if (items == null) {
			return;
		}
		final MessageEvent messageEvent = items.getItem(position);
		if (MessageUtil.isMessageUnread(messageEvent)) {
			mMessageHandler.markMessagesRead(mMessageDetailPresenter.getEventStream().key, messageEvent.getTimestamp());
		}
	}

	/**
	 * Playback is stopped and the draft saved or cleared only when the activity is finishing, not
	 * when it is only paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			getService(RecordingPlayer.class).stop(false);
			refreshDraft();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the window soft input mode to adjust-pan on the way out.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		unregisterForContextMenu(mMessageDetailMvx.getEventListView());
	}

	/**
	 * Mode and stream key go into the bundle so that onCreate and resolveStreamKey can restore the
	 * same conversation after recreation.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(Contract.EXTRA_TOP_MODE, mViewMode);
		if (mMessageDetailPresenter.getEventStream() != null) {
			outState.putString(Contract.EXTRA_STREAM_KEY,
					mMessageDetailPresenter.getEventStream().key);
		}
	}

	/**
	 * Sets item visibility for the current selection. Info, protection and the attachment items
	 * need exactly one selected message. Copy needs a body on every message, and resend needs
	 * every message failed. For example, two failed messages that both have bodies show delete,
	 * copy and resend, but not info or share.
	 */
	@Override
	public void onUpdateActionMenu(Menu menu,
								   Collection<MessageEvent> selectedMessages) {
		if (isInRecipientEditMode()) {
			mMessageDetailMvx.dismissActionMenu();
			return;
		}

		final MessageEvent messageEvent;
		// Single-message actions work on this event; with zero or several selected it stays null.
		if (selectedMessages.size() == 1) {
			messageEvent = selectedMessages.stream().findFirst().get();
		} else {
			messageEvent = null;
		}

		final boolean hasAllBody = selectedMessages.stream()
				.noneMatch(it -> TextUtils.isEmpty(it.getBody()));

		final boolean isForwardAvailable = mMessageHandler.isForwardAvailable(selectedMessages
				.stream().map(MessageEvent::getEventId).collect(Collectors.toSet()));

		final boolean isAllFailed = selectedMessages.stream()
				.allMatch(it -> it.getResult() == MessageEvent.RESULT_FAILED);

		// Delivery info is offered only for one outgoing message, and only when delivery status is
		// enabled.
		final boolean isActionMenuMessageInfoVisible = messageEvent != null &&
				MessageUtil.isDeliveryStatusEnabled()
				&& messageEvent.getDirection() == Event.DIRECTION_OUTGOING;

		// Share, download and delete-attachment need a single message with exactly one attachment
		// whose content exists.
		final boolean isShareAvailable = messageEvent != null && messageEvent.getAttachmentCount() == 1
				&& messageEvent.getAttachmentAt(0).getContent() != null;

		// Protection toggles need one message and both the auto-delete and protection settings
		// turned on.
		final boolean canBeProtected = messageEvent != null && SoftphoneGuiContext.instance().messageAutoDeleteEnabled.get()
				&& SoftphoneGuiContext.instance().messageProtectionEnabled.get();

		menu.findItem(MENU_ITEM_DELETE_MESSAGES).setVisible(true);
		menu.findItem(MENU_ITEM_COPY).setVisible(hasAllBody);
		menu.findItem(MENU_ITEM_FORWARD).setVisible(isForwardAvailable);
		menu.findItem(MENU_ITEM_MESSAGE_INFO).setVisible(isActionMenuMessageInfoVisible);
		menu.findItem(MENU_ITEM_RESEND).setVisible(isAllFailed);
		menu.findItem(MENU_ITEM_SEND_OFFNET_MESSAGE).setVisible(isAllFailed
				&& Utils.isSmartContact(mMessageDetailPresenter.getEventStream()));
		// messageEvent cannot be null here, because canBeProtected is false without it and the &&
		// stops before the call. An empty "messageProtected" attribute offers protection, and any
		// value offers auto-delete again.
		menu.findItem(MENU_ITEM_PREVENT_DELETE).setVisible(canBeProtected && TextUtils.isEmpty(messageEvent.getAttribute("messageProtected")));
		menu.findItem(MENU_ITEM_AUTO_DELETE).setVisible(canBeProtected && !TextUtils.isEmpty(messageEvent.getAttribute("messageProtected")));
		menu.findItem(MENU_ITEM_SHARE).setVisible(isShareAvailable);
		menu.findItem(MENU_ITEM_DOWNLOAD).setVisible(isShareAvailable);
		menu.findItem(MENU_ITEM_DELETE_ATTACHMENT).setVisible(isShareAvailable);
	}

	/**
	 * Handles a selection action. Copy, forward, delete and resend work on any number of messages;
	 * the remaining items apply only to a single message. The delete paths return false after
	 * opening the confirmation dialog, and every other path returns true.
	 */
	@Override
	public boolean onActionMenuItemClick(int itemId,
										 Collection<MessageEvent> selectedMessages) {
		if (selectedMessages.isEmpty()) {
			return true;
		}

		if (itemId == MENU_ITEM_COPY) {
			MessageUtil.copyToClipboard(selectedMessages);
			return true;
		}

		if (itemId == MENU_ITEM_FORWARD) {
			// Forwarding opens the recent-conversations picker with the selected event ids. The
			// chosen conversation comes back through the launcher and is loaded here.
			mRecentConversationLauncher.launch(new RecentConversationsActivity.Contract.Params(true,
					selectedMessages.stream().map(MessageEvent::getEventId).collect(Collectors.toList())));
			return true;
		}

		if (itemId == MENU_ITEM_DELETE_MESSAGES) {
			final Set<Long> messageEventIds = selectedMessages.stream()
					.map(MessageEvent::getEventId)
					.collect(Collectors.toSet());
			showMessagesDeleteDialog(new MessagesDeleteDialog.DeleteMessages(messageEventIds,
					mMessageHandler.isDeleteForAllSupported(messageEventIds)));
			return false;
		}

		if (itemId == MENU_ITEM_RESEND) {
			// Each failed message is reposted with its transient dial action set to plain text.
			// The off-net branch below forces the off-net text action instead.
			selectedMessages.stream().forEach(event -> {
				event.transients.put("dialAction", DialAction.TEXT.toString());
				Instance.Events.repost(event);
			});
			return true;
		}

		if (itemId == MENU_ITEM_SEND_OFFNET_MESSAGE) {
			selectedMessages.stream().forEach(event -> {
				event.transients.put("dialAction", DialAction.FORCE_OFFNET_TEXT.toString());
				Instance.Events.repost(event);
			});
			return true;
		}

		final MessageEvent selectedMessage;
		if (selectedMessages.size() == 1) {
			selectedMessage = selectedMessages.stream().findFirst().get();
		} else {
			selectedMessage = null;
		}
		// With several messages selected, the single-message items below are ignored.
		if (selectedMessage == null) {
			return true;
		}

		if (itemId == MENU_ITEM_MESSAGE_INFO) {
			final Intent intent = new Intent(this,
					MessageInfoActivity.class);
			intent.putExtra("LABEL", String.valueOf(R.string.message_info));
			intent.putExtra("extra_stream_key", selectedMessage.getStreamKey());
			intent.putExtra("extra_event_id", selectedMessage.getEventId());
			startActivity(intent);
			return true;
		}

		if (itemId == MENU_ITEM_PREVENT_DELETE) {
			// Marks the message protected with "1" and persists it; removing the attribute below
			// makes it eligible for auto-delete again.
			selectedMessage.setAttribute("messageProtected", "1");
			selectedMessage.save();
			return true;
		}

		if (itemId == MENU_ITEM_AUTO_DELETE) {
			selectedMessage.removeAttribute("messageProtected");
			selectedMessage.save();
			return true;
		}

		if (itemId == MENU_ITEM_SHARE) {
			startActivity(MediaUtils.getShareMediaIntent(
					selectedMessage.getAttachmentAt(0).getContent()));
			return true;
		}

		if (itemId == MENU_ITEM_DOWNLOAD) {
			MediaUtils.downloadMediaFile(
					selectedMessage.getAttachmentAt(0).getContent());
			return true;
		}

		// Deletes only the first attachment; the dialog reports whether deleting for all
		// participants is supported for this event.
		if (itemId == MENU_ITEM_DELETE_ATTACHMENT) {
			showMessagesDeleteDialog(new MessagesDeleteDialog.DeleteAttachment(selectedMessage.getEventId(),
					selectedMessage.getAttachmentAt(0).getId(),
					mMessageHandler.isDeleteForAllSupported(Collections.singleton(selectedMessage.getEventId())))
			);
			return false;
		}
		return true;
	}

	/**
	 * Called by the delete dialog after the user confirms. It closes the selection mode and lets
	 * the presenter run the deletion.
	 */
	@Override
	public void onMessagesDeleteConfirmed(MessagesDeleteDialog.DeleteOperation deleteOperation, boolean deleteForAll) {
		mMessageDetailMvx.dismissActionMenu();
		mMessageDetailPresenter.deleteMessageEvents(deleteOperation, deleteForAll);
	}

	/**
	 * The operation travels in the fragment arguments under "delete_operation", which keeps it
	 * across dialog recreation.
	 */
	private void showMessagesDeleteDialog(MessagesDeleteDialog.DeleteOperation deleteOperation) {
		final MessagesDeleteDialog messageDeleteDialog = new MessagesDeleteDialog();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("delete_operation", deleteOperation);
		messageDeleteDialog.setArguments(bundle);
		messageDeleteDialog.show(getSupportFragmentManager(), MessagesDeleteDialog.class.getName());
	}

	/**
	 * Looks up an existing dialog by tag, so repeated error updates do not stack several copies.
	 */
	private void showMessagesMediaErrorDialog() {
		final MessageMediaErrorDialog errorDialog =
				(MessageMediaErrorDialog) getSupportFragmentManager()
				.findFragmentByTag(MessageMediaErrorDialog.class.getName());

		if (errorDialog == null) {
			new MessageMediaErrorDialog().show(getSupportFragmentManager(), MessageMediaErrorDialog.class.getName());
		}
	}

	/**
	 * The error dialog gets the media presenter from here to list the failed items.
	 */
	@Override
	public MessageMediaPresenter onShowMediaErrorDialog() {
		return mMessageMediaPresenter;
	}

	/**
	 * Closing the error dialog removes the failed items from the attachment list.
	 */
	@Override
	public void onMediaErrorDialogDismiss() {
		mMessageMediaPresenter.clearErrorMediaItems();
	}

	/**
	 * Back while recording only stops the recording; a second back leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (mVoiceRecorderPresenter.isVoiceRecording()) {
			mVoiceRecorderPresenter.stopVoiceRecording();
		} else {
			finishActivity();
		}
	}

	/**
	 * With a stream loaded and no draft processing running, saves the current text and media as
	 * the draft. If there is no pending content, the stored draft is cleared instead.
	 */
	private void refreshDraft() {
		if (mMessageDetailPresenter.getEventStream() != null) {
			if (!mMessageHandler.isDraftProcessing(mMessageDetailPresenter.getEventStream().key)) {
				if (hasPendingMessageContent()) {
					mMessageHandler.saveDraft(mMessageDetailPresenter.getEventStream().key,
							mMessageDetailMvx.getMessageText(),
							mMessageMediaPresenter.getGalleryItems(),
							null);
				} else {
					mMessageHandler.clearDraft(mMessageDetailPresenter.getEventStream().key);
				}
			}
		}
	}

	/**
	 * Runs the back handling first, which may only stop a recording, then starts HomeActivity in a
	 * new task.
	 */
	private void navigateBackToHome() {
		onBackPressed();
		Intent homeIntent = new Intent(this, HomeActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);
	}

	/**
	 * The panel is rebuilt on each call. Call is added only for conversations with at most one
	 * party, and the return value tells whether any item is visible.
	 */
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL)
			return super.onCreatePanelMenu(featureId, menu);

		menu.clear();
		super.onCreatePanelMenu(featureId, menu);
		menu.add(Menu.NONE, MENU_PEOPLE_OPTIONS, Menu.NONE,
				getString(R.string.lbl_event_people_options));
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE,
				getString(R.string.delete));
		if (shouldDisplayCallMenuOption()) {
			menu.add(Menu.NONE, MENU_CALL, Menu.NONE,
					getString(R.string.lbl_call));
		}
		ViewUtil.API.applyFontToMenu(menu, false);
		return menu.hasVisibleItems();
	}

	/**
	 * True only for a loaded stream with zero or one party, so group chats get no call item.
	 */
	private boolean shouldDisplayCallMenuOption() {
		return mMessageDetailPresenter.getEventStream() != null
				&& mMessageDetailPresenter.getEventStream().getStreamPartyCount() <= 1;
	}

	/**
	 * Call dials the first party's current transport URI with the single-tap action set. Delete
	 * asks for confirmation, passing whether the stream can be deleted for everyone. Up navigates
	 * home.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PEOPLE_OPTIONS:
				MessageUtil.showPeopleOption(
						mMessageDetailPresenter.getEventStream().key);
				break;
			case MENU_CALL:
				final String dialString = mMessageDetailPresenter.getEventStream()
						.getStreamParty(0).getCurrentTransportUri();
				Utils.performCallAction(dialString,
						DialActionSet.dialActionSetForSingleTap(),
						"messagedetail", null);
				break;
			case MENU_DELETE:
				final String deleteStreamKey = mMessageDetailPresenter.getEventStream().key;
				showMessagesDeleteDialog(new MessagesDeleteDialog.DeleteStream(deleteStreamKey,
						mMessageHandler.isDeleteStreamsForAllSupported(Collections.singleton(deleteStreamKey))));
				break;
			case android.R.id.home:
				navigateBackToHome();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * setup the top bar with contact info
	 *
	 * @param eventStream - EventStream to display activity for.
	 */
	private void updateTopBar(EventStream eventStream) {

		// A group that no longer lists the local user shows the not-found alert, but the top bar
		// is still filled in.
		if (MessageUtil.isGroup(eventStream)
				&& MessageUtil.getMyStreamPartyIndex(eventStream) < 0) {
			mMessageDetailMvx.showNotFoundAlert();
		}
		int unicity;
		String contactPhoneNumber;


		mTitle = MessageUtil.getChatName(eventStream);
		// This only concerns 1-1 chats
		if (eventStream.getStreamPartyCount() > 1) {
			setupContactInfo(mTitle, true);
			return;
		}

		StreamParty party = eventStream.getStreamParty(0);
		mContact = createContact(party);
		// Set to 1 when the contact has exactly one phone number. Any other count gives 0, and the
		// info view is then not marked as a unique contact.
		unicity = mContact.getPhones().size() == 1 ? 1 : 0;
		// The number under the name comes from the party's original transport URI in
		// human-readable form, not from the contact record.
		final ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(
				party.getCurrentOriginalTransportUri());
		contactPhoneNumber = resolvedPeerAddress.getHumanReadable();
		setupContactInfo(mTitle, contactPhoneNumber, unicity > 0);
	}

	private Contact createContact(StreamParty streamParty) {
		// Contacts and smart contacts use the party's own details; otherwise the stored contact is copied
		// with the party's display name
		final String contactPriority = streamParty.resolveContactPriority(null);
		// If the party has a contact id and another priority applies, the stored record is cloned
		// and only its displayName is replaced. If that record no longer exists, a contact without
		// an id is built from the party.
		boolean fromContacts =
				contactPriority.equals("contacts") ||
						contactPriority.equals("smartContacts");
		if (fromContacts || streamParty.contactId == null) {
			return Contact.create(streamParty.contactId, streamParty.displayName, streamParty.genericUri);
		}
		Json.Dict contactData = Instance.Contacts.get(streamParty.contactId);
		if (contactData != null) {
			contactData = contactData.clone(); //will copy all the contact properties
			contactData.put("displayName", streamParty.displayName);
			return new Contact(contactData);
		}
		return Contact.create(null, streamParty.displayName, streamParty.genericUri);
	}

	/**
	 * Same as the two-argument form, but also shows the contact's phone number.
	 */
	private void setupContactInfo(String title, String contactPhoneNumber,
								  boolean unicity) {
		setupContactInfo(title, unicity);
		mMessageDetailMvx.setContactNumberText(contactPhoneNumber);
	}

	private void setupContactInfo(String title, boolean uniqueContact) {
		mMessageDetailMvx.setupContactInfo(title, uniqueContact);
	}

	/**
	 * Public accessor for the stream the presenter currently holds; null while no stream is
	 * loaded.
	 */
	public EventStream getEventStream() {
		return mMessageDetailPresenter.getEventStream();
	}

	/**
	 * Listeners are removed first so late view callbacks do not reach a finishing activity. A
	 * final "not typing" status is sent so the peers' indicator clears. onPause then saves the
	 * draft because isFinishing is true.
	 */
	private void finishActivity() {
		final EventStream eventStream = mMessageDetailPresenter.getEventStream();
		unregisterListeners();
		if (eventStream != null) {
			mMessageHandler.sendComposingMessage(eventStream.key, false);
		}
		hideSoftKeyboard();
		finish();
	}

	/**
	 * The keyboard is hidden only when the input method is active and a focused view can supply
	 * the window token.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			if (inputMethodManager.isActive()
					&& getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	// ==========================================================================
	// UI events
	// ==========================================================================

	@Override
	public void onContactInfoClicked() {
		final EventStream eventStream = mMessageDetailPresenter.getEventStream();
		if (MessageUtil.isGroup(eventStream)) {
			mManageGroupChatLauncher.launch(eventStream);
			return;
		}
		final StreamParty party = eventStream.getStreamParty(0);
		if (party.contactId == null || eventStream.getStreamPartyCount() > 1) {
			// Contact is not linked or the stream has more than one party
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View contactSelectView = getLayoutInflater().inflate(R.layout.contact_select, null);
		builder.setView(contactSelectView);
		ListView phoneList = contactSelectView.findViewById(R.id.phone_list);
		TextView contactNameView = contactSelectView.findViewById(R.id.contact_name);
		TextView contactDescriptionView = contactSelectView.findViewById(R.id.contact_description);
		contactDescriptionView.setText(R.string.contact_switch_multiple);

		contactNameView.setText(mContact.getDisplayName());
		phoneList.setAdapter(new PhoneNumberAdapter(this, mContact, party.getCurrentTransportUri()));
		final AlertDialog dialog = builder.create();

		phoneList.setOnItemClickListener((parent, view, position, id) -> {
			String transportUri = mContact.getPhones().get(position).uri;
			// PhoneNumberUtils.compare matches numbers loosely, so formatting differences alone do
			// not count as a change of number.
			if (!PhoneNumberUtils.compare(transportUri, party.getCurrentTransportUri())) { //update stream party when number changes
				party.setCurrentTransportUri(transportUri);
				eventStream.updateStreamParty(party);
				mMessageDetailMvx.setContactNumberText(transportUri);
			}
			dialog.dismiss();
		});
		dialog.show();
	}

	/**
	 * The dialog opens with the current account preselected, and the choice goes to
	 * setSelectedAccount.
	 */
	@Override
	public void onSelectAccountClicked() {
		MessageUtil
				.getMessagingAccountSelectionDialog(this::setSelectedAccount,
						this, getLayoutInflater(), mSelectedAccountId).show();
	}

	/**
	 * Only shows the recorder panel; recording itself starts when the user presses record, which
	 * calls onRecordClicked.
	 */
	@Override
	public void openVoiceRecording() {
		mMessageDetailMvx.showComposeMessageView(false);
		mVoiceRecorderMvx.getRootView().setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the document picker; the picked files come back through mMediaLauncher and are added
	 * to the media presenter.
	 */
	@Override
	public void openDocument(@NotNull String mimeType, boolean multiple) {
		mMediaLauncher.launch(new MediaRequestContract.Params.Document(mimeType, multiple));
	}

	@Override
	public void openGallery(@NotNull String mimeType, boolean flipCamera, boolean multiple) {
		mMediaLauncher.launch(new MediaRequestContract.Params.Gallery(mimeType, false, flipCamera, multiple, false));
	}

	@Override
	public void openCamera(boolean flipCamera, boolean multiple) {
		mMediaLauncher.launch(new MediaRequestContract.Params.Camera(flipCamera, multiple, false));
	}

	/**
	 * In address mode the stream has to be built first. The first ready account is preselected.
	 * With more than one account the user picks one in a dialog, and the stream is built and the
	 * message sent only in that callback. For example, with two ready accounts nothing is sent
	 * until one is chosen. In top-bar mode the message is sent directly.
	 */
	private void prepareAndSendMessage(DialActionSet actionSet, String text) {
		if (mViewMode == MODE_ADDRESS_BAR) {
			String[] accountIds = MessageUtil.getAccountIdsReadyForMessaging();
			setSelectedAccount(accountIds[0]);
			if (accountIds.length > 1) {
				MessageUtil
						.getMessagingAccountSelectionDialog(accountId -> {
							setSelectedAccount(accountId);
							doPrepareStream();
							sendMessage(actionSet, text);
						}, this, getLayoutInflater(), mSelectedAccountId).show();
				return;
			} else {
				doPrepareStream();
			}
		}
		sendMessage(actionSet, text);
	}

	/**
	 * Switches to top-bar mode before the stream exists, so the top-bar and draft part of
	 * updateViewMode is skipped on this call. The stream is then built from the entered
	 * recipients.
	 */
	private void doPrepareStream() {
		updateViewMode(MODE_TOP_BAR);
		setupEventStream();
	}

	/**
	 * Sends only when a stream exists and there is text or media. With dial-action options for
	 * "msg", the compose area is kept until the message is enqueued. Otherwise the progress banner
	 * takes the gallery items before clearComposeView empties them, so these two steps must stay
	 * in this order.
	 */
	private void sendMessage(DialActionSet actionSet, String text) {
		final EventStream eventStream = mMessageDetailPresenter.getEventStream();
		if (eventStream != null && hasPendingMessageContent()) {
			final boolean isOptions = actionSet.hasOptions("msg");
			mMessageHandler.sendMessage(text, eventStream.key,
					mSelectedAccountId, actionSet, mMessageMediaPresenter.getGalleryItems(),
					new MessageHandler.OnMessageSendingListener() {
						@Override
						public void onMessageEnqueued(String streamKey, long messageId) {
							// Clears the compose area, if it was kept, and the stored draft once
							// the message is queued, unless a draft is still being processed for
							// that stream.
							if (!mMessageHandler.isDraftProcessing(streamKey)) {
								if (isOptions) {
									clearComposeView();
								}
								mMessageHandler.clearDraft(streamKey);
							}
						}

						@Override
						public void onMessageSent(MessageEvent messageEvent) {
						}
					});

			if (!isOptions) { // Don't clear item list when options are used
				mMessageDetailMvx.setupMediaInProgress(mMessageMediaPresenter.getGalleryItems());
				clearComposeView();
			}
		}

	}

	/**
	 * Text counts only after trimming. For example, "   " with no media gives false, and the send
	 * does nothing.
	 */
	private boolean hasPendingMessageContent() {
		return !TextUtils.isEmpty(mMessageDetailMvx.getMessageText().trim())
				|| mMessageMediaPresenter.hasMediaItems();
	}

	/**
	 * Does nothing if a stream is already loaded. One recipient reuses the single stream for that
	 * party; several recipients get a newly generated stream with one party each.
	 */
	private void setupEventStream(List<String> recipients, String accountId) {
		if (mMessageDetailPresenter.getEventStream() != null) {
			return;
		}
		if (recipients.size() == 1) {
			final StreamParty streamParty = Utils.getStreamParty(recipients.get(0),
					accountId);
			mMessageDetailPresenter.loadStream(EventStream.getSingle(streamParty, true));
		} else {
			final EventStream eventStream = EventStream.generate();
			for (String recipient : recipients) {
				final StreamParty streamParty = Utils.getStreamParty(recipient,
						accountId);
				eventStream.addStreamParty(streamParty);
			}
			mMessageDetailPresenter.loadStream(eventStream);
		}
	}

	/**
	 * Shows the given error, or the generic failure text when it is null or empty, as a long toast
	 * after refreshing the list.
	 */
	public void messageSendingComplete(String errorMessage) {
		final String toast = TextUtils.isEmpty(errorMessage) ? getString(R.string.msg_failed) : errorMessage;
		mMessageDetailMvx.refreshMessagesList();
		ToastUtil.longToast(toast);
	}

	/**
	 * Returns false for a null or empty key without asking the presenter; otherwise it returns
	 * whether the presenter could load the stream. It also serves as the recent-conversation
	 * launcher callback.
	 */
	public boolean loadAndDisplayStream(final String streamKey) {
		if (TextUtils.isEmpty(streamKey)) {
			return false;
		}
		return mMessageDetailPresenter.loadStream(streamKey);
	}

	/**
	 * Keeps an account already chosen. Otherwise it uses the stream's recent messaging account.
	 * Without one, it asks the user with the default account preselected, and the account is set
	 * only when a choice is made. With no default either, it logs an error and sets null.
	 */
	private void inferSelectedAccount() {
		if (mSelectedAccountId != null) {
			return;
		}
		String activeAccountId = mMessageDetailPresenter.getRecentMessagingAccountId();
		if (activeAccountId == null) {
			activeAccountId = MessageUtil.getDefaultMessagingAccountId();
			if (activeAccountId != null) {
				MessageUtil
						.getMessagingAccountSelectionDialog(this::setSelectedAccount,
								this, getLayoutInflater(),
								activeAccountId).show();
				return;
			}
			LOG.error("There is no active messaging account!");
		}
		setSelectedAccount(activeAccountId);
	}

	/**
	 * The account name is shown on the send area only when more than one account is ready for
	 * messaging, and the media presenter switches to the same account.
	 */
	public void setSelectedAccount(String accountId) {
		mSelectedAccountId = accountId;
		boolean multipleAccounts = MessageUtil
				.getAccountIdsReadyForMessaging().length > 1;
		mMessageDetailMvx.setSendingAccount(
				multipleAccounts ? AccountUtil.getAccountName(mSelectedAccountId).orElse(null) : null);
		mMessageMediaPresenter.updateAccount(accountId);
	}

	// ==========================================================================
	// Presenter events
	// ==========================================================================
	public void onStreamUpdated(EventStream eventStream) {
		if (eventStream != null) {
			mMessageDetailMvx.initView(Objects.requireNonNull(mMessageDetailPresenter.getModel()),
					this);
		}
		updateViewMode(mViewMode);
		if (!isInRecipientEditMode() && eventStream == null) {
			LOG.fail("Cannot display a stream if it's null!");
			finishActivity();
		}
	}

	/**
	 * The map goes from old stream key to new key. If the key on screen was replaced, the new
	 * stream is loaded in its place.
	 */
	public void onStreamReplaced(Map<String, String> info) {
		if (!info.isEmpty()) {
			if (getDisplayedStreamKey() != null && info
					.containsKey(getDisplayedStreamKey())) {
				loadAndDisplayStream(info.get(getDisplayedStreamKey()));
			}
		}
	}

	/**
	 * In top-bar mode it refreshes the title, fills in the sending account, and closes the screen
	 * when the conversation has no events left, for example after its last message is deleted. The
	 * list is always refreshed, and it scrolls to the end after a switch to another stream.
	 */
	public void onEventsUpdated(boolean switchedToNewEventStream) {

		if (!isInRecipientEditMode()) {
			updateChatTitle();
			inferSelectedAccount();
			MessageDetailMvx.ConversationListModel model = mMessageDetailPresenter.getModel();
			if (model.getCount() == 0) {
				finishActivity();
			}
		}

		mMessageDetailMvx.refreshMessagesList();
		if (switchedToNewEventStream) {
			mMessageDetailMvx.scrollListToEnd(true);
		}
	}

	/**
	 * Passes download requests for a message's attachments to the presenter; autodownload tells it
	 * whether the request came from the user or not.
	 */
	@Override
	public void onDownloadRequested(long eventId,
									List<Long> attachmentIndexes,
									boolean autodownload) {
		mMessageDetailPresenter.requestDownloadContent(eventId,
				attachmentIndexes, autodownload);
	}

	/**
	 * The record button toggles recording; the finished file arrives in onRecordingComplete.
	 */
	@Override
	public void onRecordClicked() {
		if (!mVoiceRecorderPresenter.isVoiceRecording()) {
			mVoiceRecorderPresenter.startVoiceRecording();
		} else {
			mVoiceRecorderPresenter.stopVoiceRecording();
		}
	}

	/**
	 * A null URI or a recording whose MIME type is not audio is dropped without a message.
	 */
	@Override
	public void onRecordingComplete(Uri recordingUri) {
		final GalleryItem recordingItem = recordingUri != null
				? createRecordingItem(recordingUri)
				: null;
		if (recordingItem != null) {
			mMessageMediaPresenter.addMedia(recordingItem);
		}
	}


	/**
	 * Sets the same chat name as both the toolbar title and the contact name text.
	 */
	private void updateChatTitle() {
		mTitle = MessageUtil.getChatName(
				mMessageDetailPresenter.getEventStream());
		mMessageDetailMvx.setTitleText(mTitle);
		mMessageDetailMvx.setContactNameText(mTitle);
	}

	/**
	 * Works only when the compose area is empty. While the draft is still processing, compose is
	 * disabled and the method waits on the drafts LiveData. Once this stream has no pending events
	 * and the activity is not finishing, it stops observing and runs again. Observers are removed
	 * before subscribing so repeated calls do not pile up.
	 */
	private void showDraft() {
		EventStream eventStream = mMessageDetailPresenter.getEventStream();
		if (eventStream == null) {
			return;
		}

		if (!hasPendingMessageContent()) {
			if (mMessageHandler.isDraftProcessing(eventStream.key)) {
				disableComposeView(true);
				final LiveData<ProcessingInfo> draftsProcessing = mMessageHandler.getDraftsProcessing();
				draftsProcessing.removeObservers(this);
				draftsProcessing.observe(this, messageState -> {
					if (!messageState.hasEvents(getDisplayedStreamKey()) && !isFinishing()) {
						draftsProcessing.removeObservers(this);
						showDraft();
					}
				});
			} else {
				// A stream without a stored draft leaves the compose area untouched. Otherwise the
				// text and attachments are restored and compose is enabled again.
				DraftData draftData = mMessageHandler.loadDraftData(eventStream.key);
				if (draftData == null) {
					return;
				}
				final String messageText = draftData.getMessageText();
				final List<GalleryItem> mediaDrafts = draftData.getAttachments();

				if (!TextUtils.isEmpty(messageText)) {
					mMessageDetailMvx.setMessageText(messageText, messageText.length());
				}
				if (mediaDrafts != null) {
					mMessageMediaPresenter.addMedia(mediaDrafts);
				}
				disableComposeView(false);
			}
		}
	}

	// ==========================================================================
	// From AddressMvx
	// ==========================================================================

	@Override
	public void onBackClick() {
		finishActivity();
	}

	/**
	 * After each recipient edit, loads the stream that matches the current recipient list. The
	 * list LiveData must hold a value, or requireNonNull throws.
	 */
	@Override
	public void onRecipientViewsChanged() {
		mMessageDetailPresenter.loadStream(
				mAddressViewPresenter.loadUserStream(
						Objects.requireNonNull(mAddressViewMvx.getRecipientsList().getValue())));
	}

	/**
	 * Builds the stream from the entered recipients using the registration's default account, not
	 * mSelectedAccountId. It does nothing when no recipient is entered.
	 */
	private void setupEventStream() {
		final List<String> recipientsList = mAddressViewMvx.getRecipientsList().getValue();
		if (recipientsList == null || recipientsList.isEmpty()) {
			return;
		}

		setupEventStream(recipientsList,
				Instance.Registration.getDefaultAccountId());
	}

	/**
	 * Detaches this activity from the four listener registrations made in onCreate.
	 */
	private void unregisterListeners() {
		mMessageDetailMvx.unregisterListener(this);
		mAddressViewMvx.unregisterListener(this);
		mVoiceRecorderMvx.unregisterListener(this);
		mVoiceRecorderPresenter.unregisterListener(this);
	}

	/**
	 * Sends the shared media right away with no action set and no sending listener. Without a
	 * loaded stream nothing is sent.
	 */
	private void shareMediaContent(String message, ArrayList<GalleryItem> mediaList) {
		if (mMessageDetailPresenter.getEventStream() == null) {
			return;
		}
		mMessageHandler.sendMessage(message, mMessageDetailPresenter.getEventStream().key,
				mSelectedAccountId, null, mediaList, null);
	}


	/**
	 * Passes every media URI of the stream plus the index of the tapped one, so the viewer can
	 * page through them. The index is -1 if the URI is not in that list.
	 */
	private void startMediaActivity(Uri mediaUri, String title) {
		Intent intent = new Intent(this,
				ShowMediaActivity.class);
		intent.putExtra("extra_title", title);

		ArrayList<Uri> uriList = MessageUtil
				.getMediaList(mMessageDetailPresenter
						.getEventStream());
		intent.putExtra("media_list", uriList);
		intent.putExtra("media_index", uriList.indexOf(mediaUri));
		startActivity(intent);
	}

	/**
	 * With no attachments it returns false. One attachment opens images and videos in the media
	 * viewer, and other types in an external ACTION_VIEW app with read permission, or a toast if
	 * no app can handle it. Several attachments open the attachment viewer. A null content URI
	 * returns true without doing anything, and a file path containing "app_temp" returns false.
	 */
	private boolean handleItemClicked(final MessageEvent item) {
		final int attachmentCount = item.getAttachmentCount();

		if (attachmentCount <= 0) {
			return false;
		}

		if (attachmentCount == 1) {
			final EventAttachment attachment = item.getAttachmentAt(0);
			File file = attachment.getContent();
			final Uri content = FileStorageManager.getInstance().getUri(
					file);
			if (content == null) {
				return true;
			}
			if (file.getAbsolutePath().contains("app_temp")) {
				return false;
			}
			final String contentType = attachment.getContentType();
			if (contentType != null && (contentType.startsWith(
					"image") || contentType.startsWith("video"))) {
				startMediaActivity(content, mTitle);
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(content, MediaUtils.getMimeType(file));
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					ToastUtil.longToast(R.string.not_supported_yet);
				}
			}
			return true;
		} else {
			final Intent intent = new Intent(this,
					ViewAttachmentActivity.class);
			intent.putExtra("selected_event_id",
					item.getEventId());
			intent.putExtra("media_list",
					MessageUtil
							.getMediaList(mMessageDetailPresenter
									.getEventStream()));
			intent.putExtra(Intent.EXTRA_TITLE, mTitle);
			startActivity(intent);
			return true;
		}
	}

	/**
	 * Only READY images and videos are previewed, each on its own. Tapping an item in error shows
	 * the media error dialog again, and other states are ignored.
	 */
	@Override
	public void onMediaItemClick(MessageMediaPresenter.MediaItemState mediaItemState) {
		switch (mediaItemState.getProcessState()) {
			case READY:
				final MediaItem mediaItem = mediaItemState.getMediaItem();
				final MediaType mediaType = mediaItem.getMediaType();
				if (mediaType == MediaType.IMAGE || mediaType == MediaType.VIDEO) {
					Intent intent = new Intent(this,
							ShowMediaActivity.class);
					intent.putExtra("media_type", mediaType);
					ArrayList<Uri> uriList = new ArrayList<>();
					uriList.add(mediaItem.getUri());
					intent.putExtra("media_list", uriList);
					intent.putExtra("extra_title", mTitle);
					startActivity(intent);
				}
				break;
			case ERROR:
				showMessagesMediaErrorDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the item from the pending attachments; the media LiveData then updates the strip.
	 */
	@Override
	public void onMediaItemDeleteClick(MessageMediaPresenter.MediaItemState mediaItemState) {
		mMessageMediaPresenter.deleteMediaItem(mediaItemState.getMediaItem());
	}

	/**
	 * Each send gesture picks its own dial action set; the long press and double tap below use
	 * different sets from the single tap.
	 */
	@Override
	public void onSendMessageLongPressed() {
		prepareAndSendMessage(DialActionSet.dialActionSetForLongPress(),
				mMessageDetailMvx.getMessageText());
	}

	@Override
	public void onSendMessageDoubleTap() {
		prepareAndSendMessage(DialActionSet.dialActionSetForDoubleTap(),
				mMessageDetailMvx.getMessageText());
	}

	@Override
	public void onSendMessageSingleTap() {
		prepareAndSendMessage(DialActionSet.dialActionSetForSingleTap(),
				mMessageDetailMvx.getMessageText());
	}

	/**
	 * Null-safe key of the displayed stream; null while no stream is loaded.
	 */
	private String getDisplayedStreamKey() {
		return (mMessageDetailPresenter.getEventStream() != null)
				? mMessageDetailPresenter.getEventStream().key
				: null;
	}

	/**
	 * Recipient-edit mode is the same thing as address-bar mode.
	 */
	private boolean isInRecipientEditMode() {
		return mViewMode == MODE_ADDRESS_BAR;
	}

	/**
	 * Accepts the recording only when its MIME type maps to AUDIO; any other type gives null.
	 */
	private GalleryItem createRecordingItem(Uri mediaUri) {
		final MediaType mediaType = MediaType.fromMimeType(
				MediaUtils.getMimeType(mediaUri));
		if (mediaType != MediaType.AUDIO) {
			return null;
		}
		return new GalleryItem(mediaUri, MediaUtils.getMimeType(mediaUri));
	}

	/**
	 * Intent contract for opening this screen. Only EXTRA_STREAM_KEY is public; the other keys are
	 * read only by this activity.
	 */
	public static final class Contract {

		private static final String EXTRA_TOP_MODE = "topMode";
		public static final String EXTRA_STREAM_KEY = "streamKey";
		private static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";
		private static final String EXTRA_STREAM_URI = "extra_new_stream_uri";

		private static final String EXTRA_MESSAGE = "message";

		/**
		 * Opens an existing conversation by key in top-bar mode, using the key of the stream
		 * loaded from storage.
		 */
		public static IntentBuilder displayConversation(String streamKey) {
			EventStream eventStream = EventStream.load(streamKey);
			return new IntentBuilder(eventStream);
		}

		/**
		 * Opens by the party's current transport URI; resolveStreamKey finds or gets the stream
		 * for that party when the activity starts.
		 */
		public static IntentBuilder displayConversation(StreamParty party) {
			return new IntentBuilder(party);
		}

		/**
		 * Opens an empty compose screen in address-bar mode with no stream.
		 */
		public static IntentBuilder displayComposeConversation() {
			return new IntentBuilder();
		}

		/**
		 * Each constructor sets either a stream key, a stream URI or neither, together with the
		 * matching view mode; the optional setters return the builder for chaining.
		 */
		public static class IntentBuilder {

			private String mStreamKey;
			private String mStreamUri;
			private int mViewMode;
			private boolean mShowKeyboard = false;
			private String mMessage = null;

			private IntentBuilder() {
				mViewMode = MODE_ADDRESS_BAR;
			}

			private IntentBuilder(EventStream eventStream) {
				mStreamKey = eventStream.key;
				mViewMode = MODE_TOP_BAR;
			}

			private IntentBuilder(StreamParty party) {
				mStreamUri = party.getCurrentTransportUri();
				mViewMode = MODE_TOP_BAR;
			}

			public IntentBuilder showKeyBoard() {
				mShowKeyboard = true;
				return this;
			}

			public IntentBuilder message(String message) {
				mMessage = message;
				return this;
			}

			/**
			 * Writes every extra, null ones included, so the activity can fall back to its
			 * defaults for unset values.
			 */
			public Intent build(Context context) {
				return new Intent(context, MessageDetailActivity.class)
						.putExtra(EXTRA_STREAM_KEY, mStreamKey)
						.putExtra(EXTRA_STREAM_URI, mStreamUri)
						.putExtra(EXTRA_TOP_MODE, mViewMode)
						.putExtra(EXTRA_SHOW_KEYBOARD, mShowKeyboard)
						.putExtra(EXTRA_MESSAGE, mMessage);
			}
		}
	}
}
