/*
 * Shows the stored quick dial entries as a grid or a list and keeps the chosen layout across
 * sessions. The user can add, edit, reorder, delete with undo, and import starred address book
 * contacts. The view registers with the quick dial storage and the account list in onCreateView
 * and unregisters in onDestroyView, refreshing the adapter and empty-state view whenever either
 * changes. Deletion clones the item into a single QuickDialBackup, which also copies its portrait
 * to a private file, then clears and removes the item and offers a Snackbar undo. Import runs only
 * once the contacts permission is granted and skips contacts whose number and name match an
 * earlier import.
 */
package cz.dorvezo.softphone.quickdial;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.settings.AccountAdapter;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialContract.Image;
import cz.dorvezo.softphone.quickdial.QuickDialContract.Setup;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Quick Dial Fragment used to display grid of contacts that has been designed by user from Contacts
 */
public class QuickDialFragment extends EditModeFragment implements AccountAdapter.OnAccountsChanged,
		QuickDialStorage.ChangeCallback, QuickDialGridAdapter.EditListener
{
	private final static Log LOG = new Log(QuickDialFragment.class);
	/**
	 * This is the title of the layout-switch menu entry, and it names the mode the user would
	 * switch to. getLayoutManager rewrites it each time the layout changes.
	 */
	private String mOptionsMenuString = AndroidUtil.getResources().getString(R.string.quick_dial_mode_list);

	public static final int MENU_VIEW_SWITCH_MODE = 2;
	public static final int MENU_IMPORT = 3;

	private RecyclerView mQuickDialRecycler;
	private View mAddQdButton;
	private ViewGroup mEmptyView;
	private QuickDialGridAdapter mAdapter;
	private ItemTouchHelper mTouchHelper;
	private DragCallback mDragCallback;
	/**
	 * Only one deletion can be undone at a time. mDeletedItemPosition records where that item sat,
	 * so undo can put it back there.
	 */
	private QuickDialBackup mDeletedItemBackup;
	private int mDeletedItemPosition;
	/**
	 * Layout mode: 1 means list and any other value means grid, as getLayoutManager decides.
	 */
	int mDefaultMode;

	private ActivityResultLauncher<String> mPermissionRequestLauncher;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No backup exists yet, so this call only resets the stored position to 0.
		clearDeletedItemBackup(null);
		setHasOptionsMenu(true);

		// The Activity Result API requires registration before the fragment starts. The result
		// either continues the import or shows a toast.
		mPermissionRequestLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			this::onPermissionGrantedResult);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_quickdial, container, false);

		mAddQdButton = view.findViewById(R.id.action_button);
		mAddQdButton.setOnClickListener(v -> openAddQuickDial());
		// The add button and the empty-view text both open the new-entry screen. The button is
		// hidden when editing is not allowed.
		mAddQdButton.setVisibility(QuickDialUtil.showQuickDialEdit() ? View.VISIBLE : View.GONE);

		mEmptyView = view.findViewById(R.id.no_qd_view);
		view.findViewById(R.id.no_qd_textview).setOnClickListener(v -> openAddQuickDial());

		mQuickDialRecycler = view.findViewById(R.id.qd_recycler);
		mQuickDialRecycler.setHasFixedSize(false);
		// Restores the last used layout, so the list or grid choice survives restarts.
		mDefaultMode =  QuickDialUtil.getLastUsedQDMode();
		mQuickDialRecycler.setLayoutManager(getLayoutManager(mDefaultMode));
		
		ImageLoader imageLoader = ImageLoader.create(requireContext());
		mAdapter = new QuickDialGridAdapter(this, imageLoader);
		mAdapter.setMode(mDefaultMode);

		mQuickDialRecycler.setAdapter(mAdapter);
		// DragCallback drives reordering over the same adapter, and startDrag hands a row to this
		// helper.
		mDragCallback = new DragCallback(mAdapter);
		mTouchHelper = new ItemTouchHelper(mDragCallback);
		mTouchHelper.attachToRecyclerView(mQuickDialRecycler);

		// Paired with the unregister calls in onDestroyView, which ties these callbacks to the
		// view's lifetime.
		SoftphoneGuiContext.instance().getQuickDialStorage().registerCallback(this);
		AccountAdapter.addOnAccountsChangedListener(this);

		updateEmptyViewState();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		SoftphoneGuiContext.instance().getQuickDialStorage().unregisterCallback(this);
		AccountAdapter.removeOnAccountsChangedListener(this);
		// Each visible row stops its own subscription before the views go away.
		unsubscribe();
	}

	/**
	 * Besides choosing the manager, this sets the menu title to the other mode, which keeps the
	 * title and the layout in step.
	 */
	private RecyclerView.LayoutManager getLayoutManager(int mode)
	{
		if (mode == 1)
		{
			mOptionsMenuString = AndroidUtil.getResources().getString(R.string.quick_dial_mode_grid);
			return new LinearLayoutManager(getContext());
		}
		else
		{
			mOptionsMenuString = AndroidUtil.getResources().getString(R.string.quick_dial_mode_list);
			return new GridLayoutManager(getContext(), getColumnCount(),
				LinearLayoutManager.VERTICAL, false);
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		menu.add(Menu.CATEGORY_SECONDARY, MENU_VIEW_SWITCH_MODE, 0, mOptionsMenuString);
		// The import entry needs all three conditions: the address book source is configured,
		// favourites import is enabled, and editing is allowed.
		if ((ContactsUtil.isContactSourceConfigured(ContactSource.ADDRESS_BOOK))
				&& (SoftphoneGuiContext.instance().importFavorites.get())
				&& (QuickDialUtil.showQuickDialEdit()))
		{
			menu.add(Menu.CATEGORY_SECONDARY, MENU_IMPORT, 0, R.string.import_fav);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void addEditModeOption(@NonNull Menu menu)
	{
		// Only show edit option if quick dial items are editable in the app
		if (QuickDialUtil.showQuickDialEdit())
		{
			super.addEditModeOption(menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_EDIT_MODE:
				toggleEditMode();
				return true;

			// Passes the current mode, and setViewMode flips it, so this entry toggles between
			// list and grid.
			case MENU_VIEW_SWITCH_MODE:
				setViewMode(mDefaultMode, item);
				return true;

			case MENU_IMPORT:
				confirmImporting();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The argument is the mode being left. A mode of 0 becomes 1 and any other value becomes 0;
	 * for example, 1 gives 0, which is grid, and the title becomes the list label. The new mode is
	 * applied to the adapter and layout and saved for the next launch.
	 */
	public void setViewMode(int mode, MenuItem item)
	{
		int defaultMode = 0;
		if (mode == defaultMode)
		{
			defaultMode = 1;
		}
		mDefaultMode = defaultMode;
		switch (defaultMode)
		{
			case 0:
				mDefaultMode = 0;
				item.setTitle(AndroidUtil.getResources().getString(R.string.quick_dial_mode_list));
				onQDModeChanged(mDefaultMode);
				break;
			case 1:
				mDefaultMode = 1;
				item.setTitle(AndroidUtil.getResources().getString(R.string.quick_dial_mode_grid));
				onQDModeChanged(mDefaultMode);
				break;
		}
		QuickDialUtil.setLastUsedQDMode(mDefaultMode);
	}

	/**
	 * If the READ_CONTACTS permission is not already granted, request it. If it is already granted, start the import process directly
	 */
	private void tryToImportFavouriteContacts()
	{
		final int result = ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), Manifest.permission.READ_CONTACTS);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			mPermissionRequestLauncher.launch(Manifest.permission.READ_CONTACTS);
		}
		else
		{
			importFavouriteContacts();
		}
	}

	private void onPermissionGrantedResult(boolean granted)
	{
		if (granted)
		{
			importFavouriteContacts();
		}
		else
		{
			ToastUtil.shortToast(R.string.fav_import_read_contact_denied);
		}
	}

	/**
	 * Import all starred contacts from the address book to quickdial
	 */
	private void importFavouriteContacts()
	{
		if (!ContactsUtil.isContactSourceConfigured(ContactSource.ADDRESS_BOOK))
		{
			LOG.warning("Address book is not configured");
			return;
		}
		List<String> starredIds = ContactsUtil.getStarredContacts();
		// Stops with a toast when no contact is starred, so the query below never runs with an
		// empty id list.
		if (starredIds.isEmpty())
		{
			ToastUtil.shortToast(R.string.fav_import_no_contacts);
			return;
		}

		ContactQuery query = new ContactQuery(starredIds.toArray(new String[0]));
		ContactIterator iterator = Instance.Contacts.iterateAlphabetically(ContactSource.ADDRESS_BOOK, query);

		boolean hasImportedNewContacts = false;

		// Snapshot of the imported entries taken before the loop, so only entries from earlier
		// imports count as duplicates.
		List<QuickDialItem> oldImports = new ArrayList<>();
		for (int i = 0; i < QuickDialUtil.getStorage().getItemCount(); i++)
		{
			QuickDialItem oldItem = QuickDialUtil.getStorage().getItem(i);
			if (oldItem.isImported())
			{
				oldImports.add(oldItem);
			}
		}

		while (iterator.hasNext())
		{
			Contact contact = new Contact(iterator.next());
			QuickDialItem newItem = new QuickDialItem(MergeableNodeAttributes.gui());
			// Starts from an empty item's setup and overrides uri, name and imported flag. A
			// contact without a phone gets an empty uri.
			Setup.getFrom(newItem)
					.toBuilder()
					.setUri(contact.getFirstPhone() == null ? "" : contact.getFirstPhone().uri)
					.setDisplayName(contact.getDisplayName())
					.setImported(true)
					.build()
					.applyTo(newItem);

			boolean alreadyExistsInOldImports = false;

			for (int j = 0; j < oldImports.size(); j++)
			{
				// A contact counts as already imported only when both the uri and the display name
				// match; a change in either adds a new entry.
				if (oldImports.get(j).getUri().equals(newItem.getUri())
						&& oldImports.get(j).getDisplayName().equals(newItem.getDisplayName()))
				{
					alreadyExistsInOldImports = true;
					break;
				}
			}

			if (!alreadyExistsInOldImports)
			{
				QuickDialUtil.getStorage().mergeItem(newItem);
				hasImportedNewContacts = true;
			}
		}

		// Saves and notifies listeners only if something was added, but the done toast shows
		// either way.
		if (hasImportedNewContacts)
		{
			QuickDialUtil.getStorage().save();
			QuickDialUtil.getStorage().onStorageChanged();
		}
		ToastUtil.shortToast(R.string.fav_import_done);
	}

	/**
	 * Show import confirmation dialog
	 */
	private void confirmImporting()
	{
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.import_fav)
				.setMessage(R.string.confirm_dialog_msg)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.ok,
						(dialogInterface, which) -> tryToImportFavouriteContacts())
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	/**
	 * @return columns count according to the quick dial icon size
	 */
	private int getColumnCount()
	{
		// Each cell is the icon size times 1.33 plus one, truncated. For example, an icon size of
		// 90 gives 119.7 + 1 = 120.7, truncated to 120, and a 1080-pixel-wide screen then fits 9
		// columns.
		final int itemSize = (int) (QuickDialUtil.getIconSize() * 1.33f + 1.0f);
		return AndroidUtil.getScreenWidth() / itemSize;
	}

	@Override
	protected void onQDModeChanged(int mode)
	{
		super.onQDModeChanged(mode);
		if (mAdapter != null)
		{
			mAdapter.setMode(mode);
		}
		// The menu is rebuilt afterwards so that onCreateOptionsMenu reads the title that
		// getLayoutManager just set.
		mQuickDialRecycler.setLayoutManager(getLayoutManager(mode));
		mQuickDialRecycler.setAdapter(mAdapter);
		getActivity().invalidateOptionsMenu();

		updateEmptyViewState();
	}

	private void showDeleteUndo(QuickDialBackup backup)
	{
		// This method is called after the view holder detach code, so we have to make sure it is executed
		// after it. We assume that since 'handler' is only operated from the UI thread, this
		// code will be executed after.
		AndroidUtil.handler.post(() ->
		{
			Snackbar snackbar = Snackbar
					.make(getView(), R.string.quickdial_entry_deleted, Snackbar.LENGTH_LONG)
					.setAction(R.string.undo, v -> undoDelete())
					.addCallback(new Snackbar.Callback()
					{
						@Override
						public void onDismissed(Snackbar snackbar, int event)
						{
							// Any dismissal other than pressing undo releases the backup. Because
							// the captured backup is passed, a stale Snackbar cannot clear a newer
							// deletion's backup.
							if (event != Snackbar.Callback.DISMISS_EVENT_ACTION)
								clearDeletedItemBackup(backup);
						}
					});

			ViewUtil.applyFontToSnackbar(snackbar);
			snackbar.show();
		});
	}

	private void undoDelete()
	{
		if (mDeletedItemBackup != null)
		{
			QuickDialItem restored = mDeletedItemBackup.restore();

			QuickDialStorage storage = QuickDialUtil.getStorage();
			// Re-adds the item at the end, then moves it from the last index back to its old one.
			// For example, deleting index 2 of 5 leaves 4 items, the merge brings the count back
			// to 5, and the move takes index 4 to 2. If the old position is out of range, the
			// whole list is refreshed instead.
			storage.mergeItem(restored);
			QuickDialUtil.getStorage().save();

			if (mDeletedItemPosition >= 0 && mDeletedItemPosition < storage.getItemCount())
			{
				storage.moveItem(storage.getItemCount() - 1, mDeletedItemPosition);
				mAdapter.notifyItemInserted(mDeletedItemPosition);
			}
			else
			{
				mAdapter.notifyDataSetChanged();
			}
			updateEmptyViewState();
			// This deletes the backup image file, which restore has already copied into a new
			// portrait file.
			clearDeletedItemBackup(mDeletedItemBackup);
		}
	}

	/**
	 * Acts only when given the current backup, so a callback holding an older one does nothing. A
	 * null argument matches only when no backup exists.
	 */
	private void clearDeletedItemBackup(QuickDialBackup backup)
	{
		if (backup != mDeletedItemBackup)
			return;
		if (mDeletedItemBackup != null)
			mDeletedItemBackup.close();

		mDeletedItemBackup = null;
		mDeletedItemPosition = 0;
	}

	@Override
	public void accountChanged()
	{
		// We need to refresh the entries because they display presence information, which may change
		// when the account changes.
		//
		// There is no simple, cross-platform and safe way to find which entries use the account that has changed, so
		// we need to do a full refresh.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStorageChanged()
	{
		mAdapter.notifyDataSetChanged();
		updateEmptyViewState();
	}

	private void updateEmptyViewState()
	{
		// The empty view shows exactly when storage holds no entries.
		mEmptyView.setVisibility(QuickDialUtil.getStorage().getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void openEdit(int id)
	{
		final Intent intent = new Intent(getActivity(), EditQuickDialActivity.class);
		// The edit screen receives the entry id under "id", while a new entry is signalled with
		// "new_item" instead.
		intent.putExtra("id", id);

		startActivity(intent);
	}

	@Override
	public void deleteQd(String id)
	{
		// We have to search the storage for current index of this item,
		// and can't rely on the position from onClick
		int index = QuickDialUtil.getStorage().getItemIndex(id);

		if (index != -1)
		{
			// Since we only keep one backup, clear the old one first,
			// then create & save a new one
			clearDeletedItemBackup(mDeletedItemBackup);
			// The backup copies the portrait before clearFor removes the item's image, so the copy
			// is still there for undo.
			QuickDialItem item = QuickDialUtil.getStorage().getItem(index).clone();
			mDeletedItemBackup = QuickDialBackup.backup(item);
			mDeletedItemPosition = index;

			// Backup saved, time to comprehensively delete
			Setup.clearFor(item);
			QuickDialUtil.getStorage().deleteItem(item.getId());
			QuickDialUtil.getStorage().save();

			mAdapter.notifyItemRemoved(mDeletedItemPosition);

			// Posted so the Snackbar appears after the adapter's removal work. showDeleteUndo then
			// posts once more.
			AndroidUtil.handler.post(() -> showDeleteUndo(mDeletedItemBackup));

			updateEmptyViewState();
		}
	}

	@Override
	protected void deleteSelectedItems()
	{
		// Items are deleted individually via deleteQd
	}

	@Override
	protected int getEditModeType()
	{
		return 2;
	}

	@Override
	protected RemoteUser getEventForId(int id)
	{
		return null;
	}

	@Override
	public void startDrag(RecyclerView.ViewHolder viewHolder)
	{
		mTouchHelper.startDrag(viewHolder);
	}

	@Override
	protected EditModeAdapter getAdapter()
	{
		return mAdapter;
	}

	public void openAddQuickDial()
	{
		final Intent intent = new Intent(getActivity(), EditQuickDialActivity.class);
		intent.putExtra("new_item", true);

		startActivity(intent);
	}

	@Override
	protected int getSoftInputMode()
	{
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
	}

	public int getDefaultMode()
	{
		return mDefaultMode;
	}

	public void setDefaultMode(int defaultMode)
	{
		mDefaultMode = defaultMode;
	}

	private void unsubscribe()
	{
		// Treats every child as a QuickDialViewHolder and tells each visible row's view to drop
		// its subscription.
		for (int i = 0; i < mQuickDialRecycler.getChildCount(); i++)
		{
			final QuickDialGridAdapter.QuickDialViewHolder holder =
					(QuickDialGridAdapter.QuickDialViewHolder) mQuickDialRecycler.getChildViewHolder(
					mQuickDialRecycler.getChildAt(i));
			holder.getItemView().unsubscribe();
		}
	}

	/**
	 * Holds a clone of a deleted entry and a copy of its portrait under one fixed private file
	 * name. Because the name is fixed, one backup file exists at a time, and close deletes it.
	 */
	private static class QuickDialBackup implements AutoCloseable
	{
		private final QuickDialItem source;
		/**
		 * save, getFile and delete must all pass this name with the same kind and location to
		 * address the same file.
		 */
		private final static String sBackUpFileName = "QD_BACKUP.png";

		@NonNull
		public static QuickDialBackup backup(@NonNull QuickDialItem item)
		{
			// Clones again, so later changes to the caller's item do not reach the backup.
			return new QuickDialBackup(item.clone());
		}

		private QuickDialBackup(QuickDialItem source)
		{
			this.source = source;

			// The portrait is copied only when the entry's image resolves to a Uri.
			Setup setup = Setup.getFrom(source);
			if (setup.image != null)
			{
				backupImage(setup.image);
			}
		}

		public QuickDialItem restore()
		{
			// Writes the setup back with an image rebuilt from the backup file through
			// createFromImageUri, so the entry gets a freshly saved portrait. When storage gives
			// no Uri for the backup file, the image is null and the portrait fields stay empty.
			Setup
					.getFrom(source)
					.toBuilder()
					.setImage(restoreImage())
					.build()
					.applyTo(source);

			return source;
		}

		@Override
		public void close()
		{
			clearImageBackup();
		}

		/**
		 * Deleting any older copy first leaves the fixed file name holding only this entry's
		 * portrait.
		 */
		private void backupImage(@NonNull Image image)
		{
			// Clean up current backup
			clearImageBackup();

			// Backup image
			FileStorageManager.getInstance().save(
					image.getUri(),
					sBackUpFileName,
					FileStorage.KIND_BACKUP,
					FileStorage.LOCATION_PRIVATE);
		}

		@Nullable
		private Image restoreImage()
		{
			FileStorage storage = FileStorageManager.getInstance();

			File backup = storage.getFile(sBackUpFileName, FileStorage.KIND_BACKUP, FileStorage.LOCATION_PRIVATE);

			return Optional.ofNullable(storage.getUri(backup))
				.map(Image::createFromImageUri)
				.orElse(null);
		}

		private void clearImageBackup()
		{
			FileStorageManager.getInstance().delete(
					sBackUpFileName,
					FileStorage.KIND_BACKUP,
					FileStorage.LOCATION_PRIVATE);
		}
	}
}
