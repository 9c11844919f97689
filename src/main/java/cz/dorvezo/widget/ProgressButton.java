package cz.dorvezo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.font.FontService;
import cz.dorvezo.startup.Embryo;

/**
 * A submit button that can show a spinning progress indicator beside its label while the
 * submitted work runs.
 */
public class ProgressButton extends FrameLayout {
    private final TextView mText;
    private final ProgressBar mProgress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);

        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setAllCaps(true);
        // Drawn on the button's (primary colored) background.
        mText.setTextColor(Color.WHITE);
        FontService fontService = Embryo.getService(FontService.class);
        if (fontService != null) {
            mText.setTypeface(fontService.getDefaultFont());
        }
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        addView(mProgress, new LayoutParams(size, size, Gravity.CENTER_VERTICAL | Gravity.START));
        // A FrameLayout does not read android:enabled itself.
        setEnabled(attrs == null || attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));
    }

    /**
     * @param text the label of the button
     */
    public void setSubmitText(String text) {
        mText.setText(text);
        setContentDescription(text);
    }

    /**
     * @param inProgress true shows the progress indicator
     */
    public void setProgressStatus(boolean inProgress) {
        mProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mText.setEnabled(enabled);
    }
}
