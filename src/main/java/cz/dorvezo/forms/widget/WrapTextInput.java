package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

/**
 * A text input that can be sized to its content: with width wrapping on it is only as wide as its
 * text, with height wrapping only as tall.
 */
public class WrapTextInput extends TextInputEditText {

    private boolean mWrapWidth;
    private boolean mWrapHeight;

    public WrapTextInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes the field to its content in width and/or height.
     */
    public void setWrap(boolean wrapWidth, boolean wrapHeight) {
        mWrapWidth = wrapWidth;
        mWrapHeight = wrapHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWrapWidth && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        }
        if (mWrapHeight && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
