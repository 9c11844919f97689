package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView on a single line whose text size shrinks, between a minimum and a maximum, so that the
 * whole text fits the width of the view.
 */
public class AutoAdjustFontTextView extends AppCompatTextView {
    private float mMinTextSize;
    private float mMaxTextSize;
    private final Paint mTestPaint = new Paint();

    public AutoAdjustFontTextView(Context context, AttributeSet attrs) {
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
            fit(this, mTestPaint, mMinTextSize, mMaxTextSize);
        }
    }

    /**
     * Sets the largest text size in [min, max] at which the view's text fits its available width.
     */
    static void fit(TextView view, Paint testPaint, float minSize, float maxSize) {
        if (maxSize <= 0) {
            return;
        }
        int available = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float min = Math.min(minSize, maxSize);
        float size = maxSize;
        if (available > 0) {
            String text = view.getText() == null ? "" : view.getText().toString();
            testPaint.set(view.getPaint());
            testPaint.setTextSize(size);
            while (size > min && testPaint.measureText(text) > available) {
                size = Math.max(min, size - 1);
                testPaint.setTextSize(size);
            }
        }
        if (view.getTextSize() != size) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
