/*
 * Shows the contact list for the contact filter currently selected in ContactFilterHelper, with
 * search, a running count, a sign-in panel or sign-out footer for sources that need a login, a
 * progress bar while a source is querying, and a button for adding an address-book contact.
 * onCreate builds the loader and adapter and subscribes to preference keys. onCreateView inflates
 * the views, and the adapter it attaches comes from onCreate, so that order is required. Source
 * listener callbacks and filter changes then route through updateLoginStatus,
 * handleContactSourceState and onContactFilterSelection. The selected filter is never cached here;
 * each step reads it again from ContactFilterHelper.
 */
package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.PreferenceKeyService;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Implements four contact listener callbacks: content and avatar changes reload the list, login
 * changes redraw the status views, and source state changes toggle the progress bar and the
 * sign-out footer.
 */
public class ContactsFragment extends HomeFragment
        implements Listeners.OnContactsChanged,
        Listeners.OnContactSourceStateChanged, Listeners.OnContactSourceLoginStateChanged, Listeners.OnContactsAvatarsLoaded
{
	private static final Log LOG = new Log(ContactsFragment.class);
	private ContactListView mContactListView;
	
	private LinearLayout mProgressBarFrameView;
	private TextView mProgressBarTextView;
	
	private TextView mContactsCountTextView;
	
	private FloatingActionButton mNewContact;
	
	/* shown when user is logged in */
	private FrameLayout mLogoutStatusView;
	
	/* shown when user is not logged in */
	private RelativeLayout mLoginStatusView;
	private FrameLayout mLoginTextFrameView;
	
	private TextView mLoginDescView;
	private TextView mLoginBtnView;
	private TextView mLogoutBtnView;
	
	private TextView mContactFilterView;
	private ContactAdapter mAdapter;
	private ContactLoader mContactLoader;
	/**
	 * True while the address book is enabled but contact permission is missing. It is recomputed
	 * when the contact-sources preference changes and cleared in onPermission. Searching and
	 * getDeniedAction check it.
	 */
	private boolean mNeedContactPermission = true;
	/**
	 * Holds the last query sent to the loader. Because it starts empty, an empty query arriving
	 * before any search is treated as a repeat and skipped.
	 */
	private String mQueryString = "";
	
	/**
	 * Registered in onCreate because AndroidX requires result launchers to be registered before
	 * the fragment is started.
	 */
	private ActivityResultLauncher<Intent> mAddContactLauncher;
	/**
	 * Set when contacts change while the fragment is not added. onResume consumes it, so the
	 * reload is deferred rather than lost.
	 */
	private boolean refreshContactsOnResume = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
		PreferenceKeyService preferenceKeyService = getService(PreferenceKeyService.class);
		
		// Computed first so the flag is correct before any search or permission check reads it.
		updateNeedContactPermission();
		
		final Context context = requireContext();
		
		mContactLoader = new ContactLoader(ContactFilterHelper.getCurrentContactFilter());
		
		final ImageLoader imageLoader = ImageLoader.create(context);
		mAdapter = new ContactAdapter(context, this, imageLoader, mContactLoader);
		// Contacts without an id cannot open a detail screen, so clicks on them are ignored.
		mAdapter.setOnContactClicked( (contact, src) ->
			{
				if (contact.getContactId() == null)
					return;
				
				ContactDetailActivity.startContactDetailActivity(contact.getContactId());
			}
		);
		
		// Each loader result repaints the adapter.
		mContactLoader.setListener(mAdapter::notifyDataSetChanged);
		// A contact-sources change can toggle the address book, so the permission need is
		// recomputed before the selected source is reapplied.
		disposeWhenDestroyed(
		preferenceKeyService.onKeyChanged(ctx.contactSources, s -> {
			updateNeedContactPermission();
			setUpContactSource();
		}));
		disposeWhenDestroyed(preferenceKeyService.onKeyChanged(ctx.showContactsWithoutNumber, mContactLoader::setShowContactsWithoutNumber));
		disposeWhenDestroyed(preferenceKeyService.onKeyChanged(ctx.showContactsPhotoList, mAdapter::setShowContactsPhotoList));
		disposeWhenDestroyed(preferenceKeyService.onKeyChanged(ctx.enableBlf, mAdapter::setBlfEnabled));
		disposeWhenDestroyed(preferenceKeyService.onKeyChanged(ctx.contactListDialActions, mAdapter::setItemDialActions));
		disposeWhenDestroyed(preferenceKeyService.onKeyChanged(ctx.contactDetailDialActionsSmart, mAdapter::setSmartItemDialActions));
		// A second listener on the same key. It does nothing until setupContactFilterView has
		// found the action-bar filter view during onCreateView.
		disposeWhenDestroyed(preferenceKeyService.onKeyChanged(ctx.contactSources, key ->
			{
				if (mContactFilterView == null)
					return;
				
				setUpContactSource();
			}));
		
		// A change to any of these keys triggers a full reload. contactSortOrder has no dedicated
		// handler and is handled only here. showContactsPhotoList is missing from the set, so
		// changing it only updates the adapter.
		HashSet<Preferences.Key<?>> keySet = new HashSet<>(Arrays.asList(
				ctx.contactSources,
				ctx.showContactsWithoutNumber,
				ctx.enableBlf,
				ctx.contactSortOrder,
				ctx.contactListDialActions,
				ctx.contactDetailDialActionsSmart
		));
		
		disposeWhenDestroyed(
		preferenceKeyService.onKeysChanged(keySet, this::reloadContacts));
		
		mAddContactLauncher =
				registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
						result ->
						{
							// A cancelled add-contact screen changes nothing. On RESULT_OK the
							// selected source is synced so the new contact can appear, and the
							// progress bar covers the wait.
							if (result.getResultCode() == Activity.RESULT_OK)
							{
								showProgressBar();
								syncSelectedContactSource();
							}
						}
				);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Reflects the selected source's current state once the views exist, so progress and the
		// footer match a query that is already running.
		handleContactSourceState();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The login state may have changed while the fragment was paused.
		updateLoginStatus();
		
		if (refreshContactsOnResume)
		{
			reloadContacts();
			refreshContactsOnResume = false;
		}
	}

	private void updateNeedContactPermission()
	{
		// Example: with the address book enabled and permission granted this gives false; with the
		// address book disabled it gives false whatever the permission state.
		mNeedContactPermission = ContactFilterHelper.isAddressBookEnabled() && !Permissions.CONTACT.isGranted();
	}
	
	private void updateViewDrawable(TextView view, final String drawable, final int tintColor)
	{
		// The themed drawable is tinted and placed at the start of the text only.
		Drawable logoutDrawable = Theme.getDrawable(drawable);
		DrawableCompat.setTint(logoutDrawable, tintColor);
		view.setCompoundDrawablesWithIntrinsicBounds(logoutDrawable, null, null, null);
	}
	
	private void updateLoginStatus()
	{
		updateLoginStatus(ContactFilterHelper.getCurrentContactFilter().getUnderlyingContactSource());
	}
	
	private void updateLoginStatus(final ContactSource contactSource)
	{
		// A null source stays Undetermined, which shows the list and hides both status views.
		LoginState state = LoginState.Undetermined;
		if (contactSource != null)
		{
			state = ContactsUtil.getLoginState(contactSource);
		}

		// The list is hidden only for LoggedOut and LoggingIn. Example: LoggingIn hides the list
		// and shows the panel with a signing-in message.
		showContactsList(state == LoginState.LoggedIn || state == LoginState.Undetermined);
		
		switch (state)
		{
			case LoggedOut:
				showLoginStatus(contactSource);
				break;
			case LoggingIn:
				showLoggingInStatus(contactSource);
				break;
			case LoggedIn:
				showLogoutStatus();
				break;
			default:
				hideLoginLogoutStatus();
		}
	}
	
	/**
	 * Used for LoggedOut. It shows the whole panel, including the text frame that
	 * enableLoginStatus makes clickable, and names the source in the description.
	 */
	private void showLoginStatus(ContactSource contactSource)
	{
		mLogoutStatusView.setVisibility(View.GONE);
		
		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginTextFrameView.setVisibility(View.VISIBLE);
		mLoginDescView.setText(getString(R.string.source_sign_in_desc, contactSource.getLabel()));
	}
	
	/**
	 * Uses the same panel, but hides the clickable text frame so no second sign-in can start
	 * during sign-in.
	 */
	private void showLoggingInStatus(ContactSource contactSource)
	{
		mLogoutStatusView.setVisibility(View.GONE);
		
		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginTextFrameView.setVisibility(View.GONE);
		mLoginDescView.setText(getString(R.string.source_signing_in_msg, contactSource.getLabel()));
	}
	
	private void hideLoginLogoutStatus()
	{
		mLoginStatusView.setVisibility(View.GONE);
		mLogoutStatusView.setVisibility(View.GONE);
	}
	
	/**
	 * Makes the sign-out footer clickable with enabled colours. handleContactSourceState and
	 * onContactSourceStateChanged call it for Idle and Error.
	 */
	private void enableLogoutStatus()
	{
		setLoginButtonState(mLogoutBtnView, true);
		mLogoutStatusView.setOnClickListener(v -> confirmLogout());
	}
	
	/**
	 * Used while a query is pending, so no sign-out can start during a query.
	 */
	private void disableLogoutStatus()
	{
		setLoginButtonState(mLogoutBtnView, false);
		mLogoutStatusView.setOnClickListener(null);
	}
	
	private void enableLoginStatus()
	{
		setLoginButtonState(mLoginBtnView, true);
		mLoginTextFrameView.setOnClickListener(v -> onLoginClicked());
	}
	
	private void disableLoginStatus()
	{
		setLoginButtonState(mLoginBtnView, false);
		mLoginTextFrameView.setOnClickListener(null);
	}
	
	private void setLoginButtonState(TextView loginBtnView, boolean enabled)
	{
		((FrameLayout) loginBtnView.getParent()).setBackgroundColor(getLoginButtonBackgroundColor(enabled));
		loginBtnView.setBackgroundColor(getLoginButtonBackgroundColor(enabled));
		loginBtnView.setTextColor(getLoginButtonTextColor(enabled));
		
		updateViewDrawable(loginBtnView, "@ic_logout", getLoginButtonTextColor(enabled));
	}
	
	private int getLoginButtonBackgroundColor(boolean enabled)
	{
		return AndroidUtil.getColor(
				enabled ? R.color.contacts_source_login_btn_color : R.color.contacts_source_login_btn_disabled_color);
	}
	
	private int getLoginButtonTextColor(boolean enabled)
	{
		return AndroidUtil.getColor(
				enabled ? R.color.contacts_source_login_text_color : R.color.contacts_source_login_text_disabled_color);
	}
	
	private void showLogoutStatus()
	{
		mLoginStatusView.setVisibility(View.GONE);
		mLogoutStatusView.setVisibility(View.VISIBLE);
	}
	
	private void showContactsList(boolean show)
	{
		mContactListView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private void showProgressBar()
	{
		mProgressBarFrameView.setVisibility(View.VISIBLE);
		mProgressBarTextView.setText(getString(R.string.loading));
	}
	
	private void hideProgressBar()
	{
		mProgressBarFrameView.setVisibility(View.GONE);
	}
	
	private void onLoginClicked()
	{
		// The source is resolved when clicked, so it follows the filter selected at that moment.
		ContactSource contactSource = ContactFilterHelper.getCurrentContactFilter().getUnderlyingContactSource();
		onLoginClicked(contactSource);
	}
	
	private void onLoginClicked(final ContactSource contactSource)
	{
		ContactsUtil.logIn(contactSource);
	}
	
	private void confirmLogout()
	{
		// The source is captured when the dialog opens. Confirming signs out that source even if
		// the filter changes while the dialog is showing.
		ContactSource contactSource = ContactFilterHelper.getCurrentContactFilter().getUnderlyingContactSource();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(cz.dorvezo.gui.R.string.source_sign_out)
				.setMessage(cz.dorvezo.gui.R.string.source_sign_out_msg)
				.setPositiveButton(android.R.string.ok,
						(dialogInterface, which) ->
							{
								ContactsUtil.logOut(contactSource);
								dialogInterface.dismiss();
							})
				.setNegativeButton(
						android.R.string.cancel,
						(dialogInterface, which) -> dialogInterface.dismiss()).create();
		// The show listener must be attached before show() to take effect for this showing.
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}
	
	private void setUpContactSource()
	{
		// Without the home action-bar adapter nothing is set up, which also skips the login and
		// button updates.
		if (getHomeActionBarAdapter() == null)
		{
			return;
		}
		
		ContactFilter selectedSource = ContactFilterHelper.getCurrentContactFilter(); 
		updateLoginStatus(selectedSource.getUnderlyingContactSource());
		updateNewContactButton(selectedSource);
		
		// Writes the same filter back through onContactFilterSelection so the loader, label, count
		// and permission handling are refreshed together.
		onContactFilterSelection(selectedSource);
	}
	
	private void setupContactFilterView()
	{
		// The filter label lives in the home action bar rather than in this fragment's layout, and
		// may be null.
		mContactFilterView = getHomeActionBarAdapter().getContactFilter();
		if (mContactFilterView == null)
			return;

		mContactFilterView.setOnClickListener(v ->
			{
				// With a single source there is nothing to choose, so the tap is ignored.
				if (! ContactFilterHelper.isMultipleContactSources())
					return;
				
				PopupMenu contactSourceMenu = new PopupMenu(getActivity(), v);
				ContactFilterHelper.populateMenu(contactSourceMenu.getMenu());
				ViewUtil.API.applyFontToMenu(contactSourceMenu.getMenu(), true);
				contactSourceMenu.setOnMenuItemClickListener(item ->
					{
						// Applies the chosen filter first, then sets the label from the menu
						// item's title, then updates the add button and login status for the new
						// source.
						ContactFilter newFilter = ContactFilterHelper.filterFromMenuItemId(item.getItemId());
						onContactFilterSelection(newFilter);
						mContactFilterView.setText(item.toString());
						updateNewContactButton(newFilter);
						updateLoginStatus(newFilter.getUnderlyingContactSource());
						return true;
					}
				);
				contactSourceMenu.show();
			}
		);
		updateContactFilterView(ContactFilterHelper.getCurrentContactFilter());
		updateContactsCountView();
	}
	
	private void updateContactFilterView(ContactFilter contactFilter)
	{
		if (mContactFilterView == null)
			return;
		
		if (ContactFilterHelper.isMultipleContactSources())
		{
			// The label is visible only while this fragment is selected and there is more than one
			// source.
			mContactFilterView.setVisibility( isSelected() ? View.VISIBLE : View.GONE );
			mContactFilterView.setText( contactFilter.getLabel() );
		}
		else
		{
			mContactFilterView.setVisibility( View.GONE );
		}
	}
	
	private void updateContactsCountView()
	{
		int count = mAdapter.getContactsCount();
		
		// The count is passed twice: once to pick the plural form and once as the format argument.
		// Example: 1 selects the singular form and 5 selects the plural form.
		String countString = getResources().getQuantityString(R.plurals.contacts_count, count, count);
		mContactsCountTextView.setText(countString);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_contacts, container, false);

		mContactListView = view.findViewById(R.id.contactListView);
		mNewContact = view.findViewById(R.id.action_button);
		
		mProgressBarFrameView = view.findViewById(R.id.contacts_progress_bar);
		mProgressBarTextView = view.findViewById(R.id.contacts_progress_bar_msg);

		mContactsCountTextView = view.findViewById(R.id.contacts_count_text_view);
		
		// The sign-in panel overlays the list as a child of the root FrameLayout. The sign-out
		// view is inflated against the list for layout params but added as a footer, so it scrolls
		// in after the last contact.
		mLoginStatusView = (RelativeLayout) inflater.inflate(R.layout.contact_login_status, view, false);
		mLoginTextFrameView = mLoginStatusView.findViewById(R.id.login_text_frame);
		mLoginDescView = mLoginStatusView.findViewById(R.id.login_desc);
		mLoginBtnView = mLoginStatusView.findViewById(R.id.login_text);

		mLogoutStatusView = (FrameLayout) inflater.inflate(R.layout.contact_logout_status, mContactListView.getContactListView(), false);
		mLogoutBtnView = mLogoutStatusView.findViewById(R.id.logout_text);

		view.addView(mLoginStatusView);
		mContactListView.getContactListView().addFooterView(mLogoutStatusView);
		
		// The initial button visibility needs contact permission, an enabled address book and an
		// app that can handle the add-contact intent.
		if (Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled() && ContactIntentHelper.canAddNewContact(requireContext()))
			mNewContact.show();
		else
			mNewContact.hide();
		
		mNewContact.setOnClickListener( v -> onAddNewContactClicked() );
		
		// The adapter comes from onCreate, so this depends on onCreate having run first.
		mContactListView.setAdapter(mAdapter);
		mContactListView.enableSwipeRefresh();
		// Pull-to-refresh and reload both sync the selected source, which
		// syncSelectedContactSource skips while a query is already pending.
		mContactListView.setListener(new ContactListView.Listener()
		{
			@Override
			public void onRefresh()
			{
				syncSelectedContactSource();
			}
			
			@Override
			public void onReload()
			{
				syncSelectedContactSource();
			}
		});
		
		// Both status views start enabled. onViewCreated may then disable the footer if a query is
		// pending.
		enableLoginStatus();
		enableLogoutStatus();
		setupContactFilterView();
		
		return view;
	}
	
	@Override
	public void updateQueryString(String query)
	{
		// The search is skipped in three cases: the address book is selected but permission is
		// missing, the views do not exist yet, or the query equals the last one. Example:
		// searching "ann" twice runs the loader once, with a limit of 100.
		if (ContactFilterHelper.getCurrentContactFilter() == ContactFilter.ADDRESS_BOOK && mNeedContactPermission)
			return;
		
		if (mContactListView == null)
			return;

		if (mQueryString.equals(query))
			return;
		
		mContactLoader.searchContacts(query, 100);
		mQueryString = query;
		
		updateContactsCountView();
	}
	
	@Override
	public void onContactsChanged(ContactSource contactSource)
	{
		// Content and avatar changes take the same path, which defers the reload when the fragment
		// is not added.
		reloadContactsWhenAvailable();	
	}
	
	@Override
	public void onContactsAvatarsLoaded()
	{
		reloadContactsWhenAvailable();
	}

	
	@Override
	public void onContactSourceLoginStateChanged(ContactSource src)
	{
		updateLoginStatus(src);
	}
	
	private void updateNewContactButton(ContactFilter contactFilter)
	{
		// The button is shown only for the address book filter, with permission granted, the
		// address book enabled and an add-contact intent that can be handled.
		if (Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled() && contactFilter == ContactFilter.ADDRESS_BOOK
				&& ContactIntentHelper.canAddNewContact(mNewContact.getContext()))
			mNewContact.show();
		else
			mNewContact.hide();
	}
	
	@Override
	public void onContactSourceStateChanged(ContactSource src)
	{
		// QueryPending shows progress and locks the footer. Idle and Error unlock it. Other states
		// are ignored here, whereas handleContactSourceState syncs on Initial and Invalid.
		switch (Instance.Contacts.getContactSourceState(src))
		{
			case QueryPending:
				showProgressBar();
				disableLogoutStatus();
				break;
				
			case Idle:
			case Error:
				hideProgressBar();
				enableLogoutStatus();
				break;
		}
	}
	
	@Override
	public void onSelected()
	{
		super.onSelected();
		// Each selection reapplies the filter, since preferences or sources may have changed while
		// another tab was shown.
		setUpContactSource();
	}
	
	@Override
	protected List<Permission> getNeededPermissions()
	{
		// Contains only the contact permission, and only for the enabled address-book filter;
		// otherwise the list is empty.
		List<Permission> permissions = new ArrayList<>();
		
		if (ContactFilterHelper.isAddressBookEnabled() && ContactFilterHelper.getCurrentContactFilter() == ContactFilter.ADDRESS_BOOK)
		{
			permissions.add(Permissions.CONTACT);
		}
		
		return permissions;
	}
	
	private void reloadContacts()
	{
		mContactLoader.reloadContacts();
		updateContactsCountView();
	}

	@Override
	protected int getSoftInputMode()
	{
		// The window resizes when the soft keyboard opens for search, rather than the keyboard
		// covering the list.
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	}
	
	private Runnable getDeniedAction()
	{
		// Returns null when permission is not needed. Otherwise it requests again if Android says
		// to show a rationale, and otherwise opens the app settings, because a further request
		// would not prompt the user.
		if (! mNeedContactPermission)
			return null;
		
		FragmentActivity activity = getActivity();
		if (activity != null && Permission.shouldShowPermissionRationale(Manifest.permission.READ_CONTACTS, activity))
			return () -> Permissions.CONTACT.request(this);
		else
			return () -> Util.showAppSettings();
	}
	
	public void onContactFilterSelection(ContactFilter filter)
	{
		// The selection is stored globally first, so later reads of the current filter, including
		// getNeededPermissions during handlePermissionState, see the new filter.
		ContactFilterHelper.setCurrentContactFilter(filter);
		
		mContactLoader.setGuiFilter(filter);
		updateContactFilterView(filter);
		updateContactsCountView();
		
		handlePermissionState();
	}
	
	private void onAddNewContactClicked()
	{
		mAddContactLauncher.launch(ContactIntentHelper.getAddContactIntent());
	}
	
	private void reloadContactsWhenAvailable()
	{
		// A fragment that is not added cannot update its views, so the reload waits for onResume.
		if (!isAdded())
		{
			refreshContactsOnResume = true;
			return;
		}
		
		// The fragment may be added before its views exist.
		if (mContactListView != null)
			reloadContacts();
	}
	
	@Override
	public void onPermission(AggregatePermissionResult result)
	{
		super.onPermission(result);
		// Acts only when contact permission is granted and the address book is enabled, and the
		// whole request succeeded. It revalidates the address book, refreshes the list and clears
		// the permission flag.
		if (Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled())
		{
			if (result.allGranted())
			{
				Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
				mContactListView.refreshViews(true, true, ContactSource.ADDRESS_BOOK);
				mNeedContactPermission = false;
			}
		}
	}
	
	private void syncSelectedContactSource()
	{
		ContactFilter filter = ContactFilterHelper.getCurrentContactFilter();
		// A null filter is logged rather than dereferenced.
		if (filter == null)
		{
			LOG.warning("Cannot sync null source!");
			return;
		}
		
		ContactSource contactSource = filter.getUnderlyingContactSource();
		if (contactSource == null)
			return;
		
		// A pending query is left alone so no second query starts on top of it.
		if (Instance.Contacts.getContactSourceState(contactSource) == ContactSourceState.QueryPending)
			return;
		
		Instance.Contacts.ensureValidState(contactSource);
	}
	
	private void handleContactSourceState()
	{
		ContactFilter selectedFilter = ContactFilterHelper.getCurrentContactFilter();
		if (selectedFilter == null)
			return;
		
		ContactSource contactSource = selectedFilter.getUnderlyingContactSource();
		if (contactSource == null)
			return;
		
		// Error logs and falls through to Idle, so the progress bar is hidden either way. Invalid
		// logs and falls through to Initial, so both start a sync.
		switch (Instance.Contacts.getContactSourceState(contactSource))
		{
			// Refreshing
			case QueryPending:
			{
				showProgressBar();
				disableLogoutStatus();
				break;
			}
			
			case Error:
			{
				LOG.error("Contact source has error state");
				// fall through
			}
			
			case Idle:
			{
				hideProgressBar();
				enableLogoutStatus();
				break;
			}
			
			case Invalid:
			{
				LOG.error("Contact source has invalid state");
				// fall through
			}
			
			case Initial:
			{
				syncSelectedContactSource();
			}
		}
	}
}
