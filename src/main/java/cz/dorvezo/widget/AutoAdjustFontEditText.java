package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText on a single line whose text size shrinks, between a minimum and a maximum, so that the
 * whole text fits the width of the view.
 */
public class AutoAdjustFontEditText extends AppCompatEditText {
    private float mMinTextSize;
    private float mMaxTextSize;
    private final Paint mTestPaint = new Paint();

    public AutoAdjustFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        mMinTextSize = mMaxTextSize;
    }

    /**
     * @param size the smallest text size in pixels
     */
    public void setMinTextSize(float size) {
        mMinTextSize = size;
        refitText();
    }

    /**
     * @param size the largest text size in pixels
     */
    public void setMaxTextSize(float size) {
        mMaxTextSize = size;
        refitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText();
        }
    }

    private void refitText() {
        // Called from the super constructor before the fields are set.
        if (mTestPaint != null) {
            AutoAdjustFontTextView.fit(this, mTestPaint, mMinTextSize, mMaxTextSize);
        }
    }
}
