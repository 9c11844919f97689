/*
 * Extends the AndroidX ViewPager with one flag that gates both intercepting and handling touches.
 * With the flag cleared, drags are ignored, but page changes made from code still work.
 */
package cz.dorvezo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be switched off (pages still change through
 * setCurrentItem).
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    /**
     * Starts true, so the pager swipes like the stock one until told otherwise.
     */
    private boolean mSwipingEnabled = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuits before the superclass sees the event, so with swiping off the pager never
        // takes gestures from its children.
        return mSwipingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipingEnabled && super.onTouchEvent(ev);
    }
}
