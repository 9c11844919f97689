package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;

/**
 * The search field of the home screen: a text field and a voice-search button. Text changes and
 * voice-search taps go to the current {@link Listener}.
 */
public class SearchView extends LinearLayout {
    /**
     * Receives what the user searches for.
     */
    public interface Listener {
        /**
         * @param query the current text of the field
         */
        void updateQueryString(String query);

        /**
         * The voice-search button was tapped.
         */
        void startVoiceSearch();
    }

    private final EditText mEditText;
    private Listener mListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setHint(R.string.search_hint);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.addTextChangedListener((TextChangedListener) s -> {
            if (mListener != null) {
                mListener.updateQueryString(s);
            }
        });
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        ImageView voiceButton = new ImageView(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setContentDescription(context.getString(R.string.voice_search));
        voiceButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.startVoiceSearch();
            }
        });
        addView(voiceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param listener receives the searches from now on, may be null
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets the text of the field (the listener is told) and moves the cursor to its end.
     */
    public void setText(String text) {
        mEditText.setText(text);
        mEditText.setSelection(mEditText.length());
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * Empties the field.
     */
    public void clear() {
        setText("");
    }
}
