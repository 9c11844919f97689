package cz.dorvezo.softphone.app;

import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.Collection;

/**
 * A home tab whose items can be edited. The options menu gets an item to switch edit mode; while
 * edit mode is on, the host ({@link EditModeActivity}) is told so it can stop tab swiping, and a
 * back press leaves edit mode.
 */
public abstract class EditModeFragment extends HomeFragment {
    /** Menu item id of the edit mode switch. */
    public static final int MENU_EDIT_MODE = 1;

    /** Host of edit-mode fragments. */
    public interface EditModeActivity {
        void onEditModeChange(boolean isEditEnabled);
    }

    /** Adapter of an edit-mode fragment. */
    public interface EditModeAdapter {
        /** Ids of the items selected in edit mode. */
        Collection<Integer> getSelectedEvents();

        void setEditMode(boolean editMode);
    }

    private boolean mEditMode;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        addEditModeOption(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Adds the edit mode switch to the menu. */
    protected void addEditModeOption(@NonNull Menu menu) {
        if (menu.findItem(MENU_EDIT_MODE) == null)
            menu.add(Menu.NONE, MENU_EDIT_MODE, 0, mEditMode ? R.string.edit_mode_done : R.string.edit_mode_edit);
    }

    /** Switches edit mode on or off. */
    protected void toggleEditMode() {
        setEditMode(!mEditMode);
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /** Sets edit mode, tells the adapter and the host, and rebuilds the menu. */
    public void setEditMode(boolean editMode) {
        if (mEditMode == editMode)
            return;
        mEditMode = editMode;
        final EditModeAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.setEditMode(editMode);
        final FragmentActivity activity = getActivity();
        if (activity instanceof EditModeActivity)
            ((EditModeActivity) activity).onEditModeChange(editMode);
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    /** Called when the display mode (e.g. list or grid) changes. */
    protected void onQDModeChanged(int mode) {
        // Leaving edit mode keeps the adapter and the new layout in step.
        setEditMode(false);
    }

    @Override
    public void onDestroyView() {
        // Leaves edit mode without touching the adapter (its views are gone) and releases the host.
        if (mEditMode) {
            mEditMode = false;
            final FragmentActivity activity = getActivity();
            if (activity instanceof EditModeActivity)
                ((EditModeActivity) activity).onEditModeChange(false);
        }
        super.onDestroyView();
    }

    @Override
    protected void onDeselected() {
        setEditMode(false);
        super.onDeselected();
    }

    @Override
    public boolean onBackPressed() {
        if (mEditMode) {
            setEditMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    /** Deletes the items selected in edit mode. */
    protected abstract void deleteSelectedItems();

    /** Kind of items this fragment edits. */
    protected abstract int getEditModeType();

    /** The remote user of an item, null when it has none. */
    protected abstract RemoteUser getEventForId(int id);

    /** The adapter that shows the items. */
    protected abstract EditModeAdapter getAdapter();
}
