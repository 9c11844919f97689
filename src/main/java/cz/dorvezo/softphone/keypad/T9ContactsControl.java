package cz.dorvezo.softphone.keypad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The strip under the home toolbar that follows what is typed on the keypad. It is hidden while
 * nothing is typed.
 */
public class T9ContactsControl extends AppCompatTextView {
    public T9ContactsControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /** Sets the typed digits; empty or null hides the strip. */
    public void setQuery(@Nullable String query) {
        if (TextUtils.isEmpty(query)) {
            setText(null);
            setVisibility(View.GONE);
        } else {
            setText(query);
            setVisibility(View.VISIBLE);
        }
    }
}
