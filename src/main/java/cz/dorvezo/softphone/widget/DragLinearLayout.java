package cz.dorvezo.softphone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children can be reordered by dragging: a long press on a child's drag
 * handle picks the child up, moving over a neighbour swaps the two, lifting the finger drops it.
 * Works in both orientations. Each swap is reported through {@link #onChildDrag(int, int)}.
 */
public class DragLinearLayout extends LinearLayout {
    private View mDragged;
    private float mTouchOffset;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes a child draggable by a long press on the handle (which may be the child itself).
     */
    public void setViewDraggable(View child, View dragHandle) {
        if (child == null || dragHandle == null || indexOfChild(child) < 0) {
            return;
        }
        dragHandle.setOnLongClickListener(v -> {
            startDrag(child);
            return true;
        });
    }

    /**
     * Called when a drag swaps two children, before they change places.
     *
     * @param fromIndex index of the dragged child
     * @param toIndex   index of the child it swaps with
     */
    public void onChildDrag(int fromIndex, int toIndex) {
    }

    private void startDrag(View child) {
        mDragged = child;
        mTouchOffset = 0;
        child.setAlpha(0.6f);
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void endDrag() {
        if (mDragged != null) {
            mDragged.setAlpha(1f);
            mDragged = null;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragged != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDragged != null) {
            return onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragged == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float position = (getOrientation() == HORIZONTAL ? event.getX() : event.getY()) + mTouchOffset;
                int from = indexOfChild(mDragged);
                int to = childIndexAt(position);
                if (from >= 0 && to >= 0 && to != from) {
                    // Moves one step at a time, so every swap is reported.
                    int step = to > from ? from + 1 : from - 1;
                    View dragged = mDragged;
                    onChildDrag(from, step);
                    if (dragged.getParent() != this || indexOfChild(dragged) != from) {
                        // The listener rebuilt the children in the new order: drag on the child now at step.
                        startDrag(getChildAt(step));
                        return true;
                    }
                    swap(from, step);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private int childIndexAt(float position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int start = getOrientation() == HORIZONTAL ? child.getLeft() : child.getTop();
            int end = getOrientation() == HORIZONTAL ? child.getRight() : child.getBottom();
            if (position >= start && position < end) {
                return i;
            }
        }
        return -1;
    }

    private void swap(int from, int to) {
        View dragged = getChildAt(from);
        removeViewAt(from);
        addView(dragged, to);
    }
}
