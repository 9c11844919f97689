package cz.dorvezo.softphone.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * A view whose layout weight is set by {@link Utils#adjustViewWeights(java.util.Map)}: between a
 * minimal and a maximal weight, by how much content it holds compared to the other views.
 */
public class ViewWeightHandler {
    private final View mView;
    private final float mMaxWeight;
    private final float mMinWeight;

    /**
     * @param view      the view, a child of a horizontal LinearLayout
     * @param maxWeight weight when it holds all content
     * @param minWeight weight when it holds no content
     */
    public ViewWeightHandler(@NonNull View view, float maxWeight, float minWeight) {
        mView = view;
        mMaxWeight = maxWeight;
        mMinWeight = minWeight;
    }

    /** Sets the weight for a content share between 0 and 1. */
    void applyShare(float share) {
        final float s = Float.isNaN(share) ? 0.5f : Math.max(0f, Math.min(1f, share));
        final float weight = mMinWeight + (mMaxWeight - mMinWeight) * s;
        final ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) lp).weight != weight) {
            ((LinearLayout.LayoutParams) lp).weight = weight;
            mView.setLayoutParams(lp);
        }
    }
}
