package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.ViewPager;

/**
 * The tab bar of the home screen: one {@link TabView} per page of a {@link ViewPager}, on a
 * {@link ViewPagerTabStrip} that draws the sliding indicator and lets the tabs be reordered by
 * dragging. Tapping a tab shows its page. Each tab is tagged with its {@link Tab#tag}, and the
 * theme stylesheet gives it its icon (selector "TabView#&lt;tag&gt;").
 */
public class ViewPagerTabs extends FrameLayout implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
    private static final Log LOG = new Log(ViewPagerTabs.class);

    private final ViewPagerTabStrip mStrip;
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private int mCurrent;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildTabs();
        }
    };

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrip = new ViewPagerTabStrip(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the pages of the pager as tabs and follows its scrolling. Call again after the pager
     * got a new adapter.
     */
    public void setViewPager(ViewPager pager) {
        if (mPager != pager) {
            if (mPager != null) {
                mPager.removeOnPageChangeListener(this);
            }
            mPager = pager;
            if (pager != null) {
                pager.addOnPageChangeListener(this);
            }
        }
        PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
        if (adapter != mAdapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(mObserver);
            }
        }
        rebuildTabs();
    }

    /**
     * @param callback told when the user drags a tab onto another one
     */
    public void setTabOrderChangedCallback(ViewPagerTabStrip.OnTabOrderChangedCallback callback) {
        mStrip.setTabOrderChangedCallback(callback);
    }

    /**
     * Shows or hides the titles under the icons, as the showTabTitles setting says.
     */
    public void setTabTitles() {
        boolean show = Boolean.TRUE.equals(SoftphoneGuiContext.instance().showTabTitles.get());
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            View child = mStrip.getChildAt(i);
            if (child instanceof TabView) {
                ((TabView) child).setTabTitle(show);
            }
        }
    }

    /**
     * @return the position of the current page
     */
    public int getCurrentTab() {
        return mPager != null ? mPager.getCurrentItem() : mCurrent;
    }

    private void rebuildTabs() {
        mStrip.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        if (count == 0) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int tabWidth = width / count;
        boolean rtl = ViewUtil.API.isRtl();
        for (int position = 0; position < count; position++) {
            TabView tabView = new TabView(getContext(), tabWidth);
            Tab tab = tabAt(rtl ? count - 1 - position : position);
            if (tab != null) {
                tabView.setTag(tab.tag);
                int title = Tab.getTabNameRes(tab);
                if (title != 0) {
                    tabView.setContentDescription(getResources().getString(title));
                }
            } else {
                CharSequence title = mAdapter.getPageTitle(position);
                tabView.setContentDescription(title);
            }
            final int page = position;
            tabView.setOnClickListener(v -> {
                if (mPager != null) {
                    mPager.setCurrentItem(page, true);
                }
            });
            mStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        mStrip.initDragListener();

        // Icons and colors come from the theme; this also shows or hides the titles.
        Theme.instance().getStylesheet().apply(this);

        mCurrent = mPager != null ? mPager.getCurrentItem() : 0;
        mStrip.setSelected(mCurrent);
    }

    private Tab tabAt(int logicalPosition) {
        if (mAdapter instanceof HomeActivity.PagerAdapter) {
            try {
                return ((HomeActivity.PagerAdapter) mAdapter).getTab(logicalPosition);
            } catch (RuntimeException e) {
                LOG.warning("No tab at %d: %s", logicalPosition, e);
            }
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mCurrent = position;
        mStrip.setSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
