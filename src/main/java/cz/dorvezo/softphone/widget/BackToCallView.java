package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.theme.Theme;

/**
 * A bar shown while calls are in progress; touching it returns to the call screen (the owner
 * sets the click listener). {@link #updateView()} shows or hides it.
 */
public class BackToCallView extends AppCompatTextView {
    public BackToCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.back_to_call);
        setTextColor(Theme.getColorInt("@back_to_call_text"));
        setBackgroundColor(Theme.getColorInt("@back_to_call_background"));
        setVisibility(View.GONE);
    }

    /**
     * Shows the bar when there is a call that has not ended yet, hides it otherwise.
     */
    public void updateView() {
        int calls = Instance.Calls.getNonTerminalCount();
        if (calls > 0) {
            setText(getResources().getQuantityString(R.plurals.back_to_calls, calls, calls));
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
