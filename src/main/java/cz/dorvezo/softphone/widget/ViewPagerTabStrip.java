/*
 * Lays out tab views in a row that can be reordered by dragging, and draws an indicator bar under
 * the selected tab. onPageScrolled stores the page index and scroll fraction, and onDraw moves the
 * bar between the current tab and its neighbour, going the other way in right-to-left layouts. The
 * bar color comes from a theme ColorRule, and a finished drag is reported through the callback as
 * a pair of Tab values taken from the child tags.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.ViewUtil;

public class ViewPagerTabStrip extends DragLinearLayout implements OnThemeListener {
    private static final Log LOG = new Log(ViewPagerTabStrip.class);

    /**
     * Height in pixels of the indicator, from the tab_strip_height dimension.
     */
    private final int mThickness;
    private final Paint mPaint;
    /**
     * Fraction of the scroll toward the next page, 0 meaning the bar sits under mIndex.
     */
    private float mOffset;
    private int mIndex;

    private OnTabOrderChangedCallback mCallback;

    public ViewPagerTabStrip(Context context) {
        this(context, null);
    }

    /**
     * Makes each current child its own drag handle; call it after the tabs have been added, since
     * children added later are not covered.
     */
    public void initDragListener() {
        if (getChildCount() == 0) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View tabView = getChildAt(i);
            if (tabView != null) {
                setViewDraggable(tabView, tabView);
            }
        }
    }

    public ViewPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so that onDraw runs for this layout and the indicator is painted.
        setWillNotDraw(false);
        mThickness = AndroidUtil.getDimension(R.dimen.tab_strip_height);
        mPaint = new Paint();
    }

    /**
     * Stores the scroll state and requests a redraw; the pixel offset is not used.
     */
    void onPageScrolled(int index, float offset, int pixels) {
        mIndex = index;
        mOffset = offset;
        invalidate();
    }

    /**
     * Marks only the child at the given index as activated.
     */
    public void setSelected(int current) {
        for( int i = 0; i < getChildCount(); i++ )
            getChildAt(i).setActivated(i == current);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getChildCount();
        if ( count == 0 )
            return;

        // An index with no child skips drawing the indicator.
        final View view = getChildAt(mIndex);
        if ( view == null )
            return;

        boolean isRtl = ViewUtil.API.isRtl();
        // In RTL the next page sits to the left, so a neighbour exists when mIndex > 0, and
        // otherwise when it is not the last child.
        boolean hasNextStrip = isRtl ? mIndex > 0 : mIndex < count - 1;

        int left = view.getLeft();
        int right = view.getRight();

        if ( mOffset > 0.0f && hasNextStrip ) {
            final View next = getChildAt(mIndex + (isRtl ? -1 : 1));
            // Moves each edge linearly toward the neighbour; for example with mOffset 0.25, left 0
            // and next left 100 the bar starts at 25.
            left = (int) (mOffset * next.getLeft() + (1.0f - mOffset) * left);
            right = (int) (mOffset * next.getRight() + (1.0f - mOffset) * right);
        }

        final int height = getHeight();
        // The bar spans the bottom mThickness pixels of the strip.
        canvas.drawRect(left, height - mThickness, right, height, mPaint);
    }

    @Override
    public boolean onTheme(Rule rule) {
        if (rule instanceof ColorRule) {
            Integer color = ((ColorRule) rule).get();
            if ( color != null )
                mPaint.setColor(color);
            // Any ColorRule counts as handled; a null color keeps the previous paint color.
            return true;
        }
        return false;
    }

    /**
     * Each child's tag must be a string that Tab.from recognizes; if either tab cannot be resolved
     * an error is logged and the callback is not told.
     */
    @Override
    public void onChildDrag(int fromIndex, int toIndex) {
        if(mCallback != null) {
            Tab fromTab = Tab.from(getChildAt(fromIndex).getTag().toString());
            Tab toTab = Tab.from(getChildAt(toIndex).getTag().toString());
            if (fromTab != null && toTab != null) {
                mCallback.onTabOrderChanged(fromTab, toTab);
            } else LOG.error("Failed to report tab replacement, can't find corresponding tabs.");
        }
    }

    public void setTabOrderChangedCallback(OnTabOrderChangedCallback callback) {
        mCallback = callback;
    }

    @FunctionalInterface
    public interface OnTabOrderChangedCallback {
        void onTabOrderChanged(Tab draggedTab, Tab targetTab);
    }
}
