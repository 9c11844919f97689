package cz.dorvezo.softphone.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tab fragments of the home screen in tab order and which of them is selected. It tells
 * fragments when they become selected or deselected and routes back presses to the selected one.
 */
public class TabFragmentHandler {
    private static final Log LOG = new Log(TabFragmentHandler.class);

    @Nullable
    private final EditModeFragment.EditModeActivity mEditModeActivity;
    private final List<HomeFragment> mFragments = new ArrayList<>();
    private int mCurrentPosition = -1;

    public TabFragmentHandler(@NonNull Context context, @Nullable EditModeFragment.EditModeActivity editModeActivity) {
        mEditModeActivity = editModeActivity;
    }

    /** Whether a fragment can be made for this tab. */
    public static boolean isSupported(@Nullable Tab tab) {
        if (tab == null)
            return false;
        switch (tab) {
            case QUICK_DIAL:
            case HISTORY:
            case KEYPAD:
            case CONTACTS:
                return true;
            default:
                return false;
        }
    }

    /** A new fragment for a tab, null for a tab that has none. */
    @Nullable
    static HomeFragment createFragment(@NonNull Tab tab) {
        final HomeFragment fragment;
        switch (tab) {
            case QUICK_DIAL:
                fragment = new QuickDialFragment();
                break;
            case HISTORY:
                fragment = new HistoryFragment();
                break;
            case KEYPAD:
                fragment = new KeypadFragment();
                break;
            case CONTACTS:
                fragment = new ContactsFragment();
                break;
            default:
                return null;
        }
        fragment.setFragmentTag(tab.tag);
        return fragment;
    }

    /** Replaces all fragments with new ones for the given order. */
    public void createTabs(@Nullable TabOrder tabOrder) {
        mFragments.clear();
        if (tabOrder == null)
            return;
        for (Tab tab : tabOrder.getTabs()) {
            final HomeFragment fragment = createFragment(tab);
            if (fragment != null)
                mFragments.add(fragment);
            else
                LOG.warning("No fragment for tab %s", tab);
        }
        if (mCurrentPosition >= mFragments.size())
            mCurrentPosition = -1;
    }

    public int getTabFragmentsCount() {
        return mFragments.size();
    }

    /** The fragment at a position, null when out of range (-1 included). */
    @Nullable
    public HomeFragment getTabFragment(int position) {
        return position >= 0 && position < mFragments.size() ? mFragments.get(position) : null;
    }

    /** Position of a fragment, -1 when absent. */
    public int getFragmentPos(@Nullable HomeFragment fragment) {
        return mFragments.indexOf(fragment);
    }

    public void removeTabFragment(@Nullable HomeFragment fragment) {
        final int pos = mFragments.indexOf(fragment);
        if (pos < 0)
            return;
        mFragments.remove(pos);
        if (pos == mCurrentPosition)
            mCurrentPosition = -1;
        else if (pos < mCurrentPosition)
            mCurrentPosition--;
    }

    public void addTabFragment(int position, @NonNull HomeFragment fragment) {
        final int pos = Math.max(0, Math.min(position, mFragments.size()));
        mFragments.add(pos, fragment);
        if (mCurrentPosition >= pos)
            mCurrentPosition++;
    }

    /** The selected position, -1 when unknown. */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void updateCurrentPosition(int position) {
        mCurrentPosition = position;
    }

    public void resetCurrentPosition() {
        mCurrentPosition = -1;
    }

    public boolean isPositionSameAsCurrent(int position) {
        return position == mCurrentPosition && getTabFragment(position) != null
                && getTabFragment(position).isSelected();
    }

    /** The first fragment of the given class, null when absent. */
    @Nullable
    public <T extends HomeFragment> T findTabFragment(@NonNull Class<T> cls) {
        for (HomeFragment fragment : mFragments) {
            if (cls.isInstance(fragment))
                return cls.cast(fragment);
        }
        return null;
    }

    /** The fragment of a tab, null when the tab is not shown. */
    @Nullable
    public HomeFragment getFragment(@Nullable Tab tab) {
        if (tab == null)
            return null;
        for (HomeFragment fragment : mFragments) {
            if (tab.tag.equals(fragment.getFragmentTag()))
                return fragment;
        }
        return null;
    }

    /**
     * Reorders the fragments (and the given order, in place) to the comma separated tags.
     */
    public void updateFragmentsOrder(@NonNull TabOrder currentOrder, @NonNull String newOrder) {
        final HomeFragment selected = getTabFragment(mCurrentPosition);
        currentOrder.reorder(newOrder);
        final List<HomeFragment> reordered = new ArrayList<>();
        for (Tab tab : currentOrder.getTabs()) {
            final HomeFragment fragment = getFragment(tab);
            if (fragment != null)
                reordered.add(fragment);
        }
        for (HomeFragment fragment : mFragments) {
            if (!reordered.contains(fragment))
                reordered.add(fragment);
        }
        mFragments.clear();
        mFragments.addAll(reordered);
        if (selected != null)
            mCurrentPosition = mFragments.indexOf(selected);
    }

    /**
     * Tells the selected fragment about a back press.
     *
     * @return true when the default back handling should run
     */
    public boolean onBackPressed() {
        final HomeFragment fragment = getTabFragment(mCurrentPosition);
        return fragment == null || !fragment.onBackPressed();
    }

    /** Deselects the previous fragment and selects the one at the position. */
    public void onPageSelected(int position) {
        final HomeFragment previous = getTabFragment(mCurrentPosition);
        final HomeFragment next = getTabFragment(position);
        if (previous != null && previous != next) {
            if (previous instanceof EditModeFragment && ((EditModeFragment) previous).isEditMode())
                ((EditModeFragment) previous).setEditMode(false);
            previous.onDeselected();
        }
        mCurrentPosition = position;
        if (next != null)
            next.onSelected();
        // Swiping is allowed again unless the newly selected fragment is in edit mode.
        if (mEditModeActivity != null)
            mEditModeActivity.onEditModeChange(next instanceof EditModeFragment && ((EditModeFragment) next).isEditMode());
    }
}
