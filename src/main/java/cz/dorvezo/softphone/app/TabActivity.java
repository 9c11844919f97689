/*
 * Reads the tab tag from the launch intent and finishes when it names no tab or no fragment exists
 * for it. Otherwise it puts that tab's fragment in a plain container. Up closes the activity, and
 * so does back unless the fragment consumes it first.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.Log;

/**
 * Shows one home tab on its own, for tabs in the overflow menu of the home screen. The tab comes as
 * its tag in the extra {@link #INTENT_EXTRA_TAB}.
 */
public class TabActivity extends SoftphoneActivity {
    private static final Log LOG = new Log(TabActivity.class);

    public static final String INTENT_EXTRA_TAB = "INTENT_EXTRA_TAB";
    private static final String FRAGMENT_TAG = "TabActivity.tab";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Tab tab = Tab.from(getIntent().getStringExtra(INTENT_EXTRA_TAB));
        if (tab == null) {
            LOG.error("Unknown tab %s", getIntent().getStringExtra(INTENT_EXTRA_TAB));
            finish();
            return;
        }
        setTitle(Tab.getTabNameRes(tab));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final FrameLayout container = new FrameLayout(this);
        // A generated id gives the fragment manager a container to restore the fragment into after
        // recreation.
        container.setId(View.generateViewId());
        setContentView(container);
        // After recreation the fragment manager restores the fragment, so it is created and
        // selected only on a fresh start.
        if (savedInstanceState == null) {
            final HomeFragment fragment = TabFragmentHandler.createFragment(tab);
            if (fragment == null) {
                LOG.error("No fragment for tab %s", tab);
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), fragment, FRAGMENT_TAG)
                    .commitNow();
            fragment.onSelected();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Finding the fragment by tag also covers one restored after recreation.
        if (fragment instanceof HomeFragment && ((HomeFragment) fragment).onBackPressed())
            return;
        super.onBackPressed();
    }
}
