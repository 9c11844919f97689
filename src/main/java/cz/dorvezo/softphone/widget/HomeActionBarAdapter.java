package cz.dorvezo.softphone.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.contact.ContactsFragment;

/**
 * Puts the home screen's search field and contact-filter label into the toolbar and shows them
 * for the tab fragment that uses them (contacts). The selected fragment receives the searches.
 */
public class HomeActionBarAdapter {
    /**
     * Implemented by activities that host {@link HomeFragment}s and own an adapter.
     */
    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

    private final View mBar;
    private final SearchView mSearchView;
    private final TextView mContactFilter;
    private HomeFragment mSelected;

    public HomeActionBarAdapter(Activity activity, @Nullable Toolbar toolbar) {
        if (toolbar != null) {
            mBar = LayoutInflater.from(activity).inflate(R.layout.home_action_bar, toolbar, false);
            toolbar.addView(mBar);
        } else {
            mBar = LayoutInflater.from(activity).inflate(R.layout.home_action_bar, null, false);
        }
        mSearchView = mBar.findViewById(R.id.action_bar_search);
        mContactFilter = mBar.findViewById(R.id.action_bar_contact_filter);
        mBar.setVisibility(View.GONE);
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * @return the label showing the current contact filter; its owner sets text and visibility
     */
    public TextView getContactFilter() {
        return mContactFilter;
    }

    /**
     * Shows the search field for fragments that search and points it at the fragment.
     */
    public void onFragmentSelected(HomeFragment fragment) {
        if (mSelected != fragment && mSelected != null) {
            // A new tab starts with an empty search.
            mSearchView.setListener(null);
            mSearchView.clear();
        }
        mSelected = fragment;
        boolean searches = fragment instanceof ContactsFragment
                || Tab.CONTACTS.tag.equals(fragment.getFragmentTag());
        mSearchView.setListener(searches ? fragment : null);
        mBar.setVisibility(searches ? View.VISIBLE : View.GONE);
        if (!searches) {
            mContactFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Clears a search on back.
     *
     * @return true if the back press was used up (a search was cleared)
     */
    public boolean onBackPressed() {
        if (mBar.getVisibility() == View.VISIBLE && !mSearchView.getText().isEmpty()) {
            mSearchView.clear();
            return true;
        }
        return false;
    }
}
