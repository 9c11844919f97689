/*
 * A phone-number entry field that stacks an editable EditText and a formatted display TextView in
 * one FrameLayout and shows exactly one of them. mText is the working text: keypad calls (addChar,
 * deleteChar) switch to display mode and edit mText directly, while touching the layout switches
 * to typing mode unless the keypad mode is "none". refresh rewrites a leading IDD prefix to '+',
 * formats the number through ResolvedPeerAddress into the display view and syncs the EditText. It
 * then updates accessibility descriptions and reports the text and country code to the listener.
 * mRefreshing keeps the EditText watcher from re-entering refresh when refresh itself rewrites the
 * EditText.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.font.FontService;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Util;

public class TextWithSwKeyboardLayout extends FrameLayout implements OnThemeListener, View.OnTouchListener {

	private static final Log LOG = new Log(TextWithSwKeyboardLayout.class);
	
	private final float HEIGHT_COEFFICIENT = 0.9f;

	private AutoAdjustFontEditText mEditText;

	private AutoAdjustFontTextView mTextView;
	
	private TextChangeListener mChangeListener = null;

	/**
	 * Starts true but the constructor ends with setEditing(false), so a new instance is in display
	 * mode.
	 */
	private boolean mEditing = true;
	
	//protects against recursive update loop from EditText to Text
	private volatile boolean mRefreshing = false;
	
 
	/**
	 * Bounds for auto-sizing the font, 2sp and 36sp converted to pixels for this display.
	 */
	private final float MIN_TEXT_SIZE;
	private final float MAX_TEXT_SIZE;

	private String mText = "";
	private final int MAX_LINES = 1;
	
	/**
	 * Read once in the constructor. The code checks for "copypaste", "none" and the empty string;
	 * only the empty string auto-shows the soft keyboard.
	 */
	private String mKeypadMode;

	public TextWithSwKeyboardLayout(final Context context) {
		this(context, null);
	}

	public TextWithSwKeyboardLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		FontService fontService = Embryo.getService(FontService.class);
		
		MIN_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics());
		MAX_TEXT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, getResources().getDisplayMetrics());

		mEditText = new AutoAdjustFontEditText(context, null);
		// getEditInputType is overridable and runs here from the constructor, so a subclass
		// override runs before that subclass's own fields are initialised.
		mEditText.setInputType(getEditInputType());
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.setClickable(true);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setMinTextSize(MIN_TEXT_SIZE);
		mEditText.setMaxTextSize(MAX_TEXT_SIZE);
		mEditText.setPadding(3, 0, 3, 0);
		mEditText.setTypeface(fontService.getLightFont());
		
		mEditText.setCursorVisible(true);

		mTextView = new AutoAdjustFontTextView(context, null);
		mTextView.setInputType(getEditInputType());
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setMinTextSize(MIN_TEXT_SIZE);
		mTextView.setMaxTextSize(MAX_TEXT_SIZE);
		mTextView.setPadding(3, 0, 3, 0);
		mTextView.setTypeface(fontService.getLightFont());
		
		mEditText.setSingleLine(true);
		mTextView.setSingleLine(true);
		

		mKeypadMode = GuiContext.instance().allowEditKeypadNumber.get();
		handleKeypadMode(mKeypadMode);
		
 
		// add listener for modify events
		mEditText.addTextChangedListener((TextChangedListener) text -> {
			if(mRefreshing)
				return;
			mText = text;
			refresh();
		});

		this.setOnTouchListener(this);

		// mText is still empty here; refresh rebuilds these descriptions with the real text.
		this.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));
		mEditText.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));
		mTextView.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));

		mEditText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
			@Override
			public void onViewAttachedToWindow(View v) {
				final AccessibilityNodeInfo info = mEditText.createAccessibilityNodeInfo();
				info.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));
			}
			@Override
			public void onViewDetachedFromWindow(View view) {}
		});

		// mTextView is added last and so drawn on top; setEditing toggles visibility to choose
		// which one is shown.
		addView(mEditText);
		addView(mTextView);

		setEditing(false);

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only ACTION_DOWN switches to editing. Returning false lets the event continue to the
		// children's normal touch handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!"none".equals(mKeypadMode)) {
				setEditing(true);
			}
		}
		return false;
	}

	public String getText() {
		// While editing, the EditText holds the user's latest input, so it is copied back before
		// returning.
		if (mEditing)
			mText = mEditText.getText().toString();

		return mText;
	}

	public void setText(String text) {
		mText = text;
		mEditText.setText(mText);
		// The cursor is put at the end. refresh may then change mText (IDD rewrite) and reset the
		// EditText to match.
		mEditText.setSelection(mText.length());
		refresh();
	}

	private void setEditing(boolean editing) {
		if (editing) {
			mEditText.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.INVISIBLE);
			mEditText.requestFocus();
			// Posted so the cursor moves to the end after focus and layout have settled.
			mEditText.post(() -> mEditText.setSelection(mEditText.getText().length()));

			if ("".equals(mKeypadMode)) {
				showKeyboard();
			}

		} else {
			// With TalkBack on, the keyboard is left open when switching to display mode.
			if(!Util.isTalkBackEnabled()) {
				hideKeyboard();
			}
			mEditText.setVisibility(View.INVISIBLE);
			mTextView.setVisibility(View.VISIBLE);
		}
		// Set after the views switch; getText relies on it to pick its source.
		mEditing = editing;
	}

	private void hideKeyboard() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	private void showKeyboard() {
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditText, 0);
	}

	public void addChar(final char ch) {
		// Switching to display mode first makes mText the only source. For example, mText "12"
		// plus '3' gives "123".
		setEditing(false);
		mText = mText + ch;
		refresh();
	}

	public void deleteChar() {
		setEditing(false);
		int numChars = mText.length();

		// On empty text nothing is removed, but refresh still runs and notifies the listener.
		if (numChars > 0)
			mText = mText.substring(0, numChars-1);

		refresh();
	}

	/**
	 * Method triggers reformatting of text and update of the text inside the widget
	 */
	public void refresh() {
		try {
			mRefreshing = true;			
			final String iddPrefix = GuiContext.instance().iddPrefix.get();

			// replace IDD prefix at the start of string with '+'
			final int iddLength = iddPrefix.length();
			// Example: with prefix "00", "00420123" becomes "+420123". Only a leading match is
			// replaced, and an empty prefix skips this step.
			if(iddLength > 0 && mText.startsWith(iddPrefix)){
				mText = '+' + mText.substring(iddLength);
			}

			ResolvedPeerAddress address = new ResolvedPeerAddress(mText);
			String countryCode = address.getCountryOlympicCode();
			String formattedNumber = address.getHumanReadable();
 
			mTextView.setText(formattedNumber);
			
			// Writing only when the texts differ avoids resetting the EditText (and its cursor) on
			// every refresh.
			if(!mEditText.getText().toString().equals(mText))
				mEditText.setText(mText);

			setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));
			mEditText.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));
			mTextView.setContentDescription(AndroidUtil.getResources().getString(R.string.keypad_input_field, mText));
			
			mEditText.requestLayout();
			mTextView.requestLayout();

			// The listener runs while mRefreshing is still true, so EditText edits made from it do
			// not trigger another refresh.
			if (mChangeListener != null)
				mChangeListener.onChanged(mText, countryCode);
		} finally {
			// Cleared in finally so an exception during formatting cannot leave the watcher
			// permanently disabled.
			mRefreshing = false;
		}
	}

	public void setChangeListener(final TextChangeListener listener) {
		mChangeListener = listener;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public void setTextColor(final int color) {
		mEditText.setTextColor(color);
	}

	public boolean isEditing() {
		return mEditing;
	}

	public interface TextChangeListener {
		/**
		 * Triggered whenever the text is refreshed
		 * @param text the current text
		 * @param countryCode country olympic code resolved for the text
		 */
		void onChanged(final String text, final String countryCode);
	}

	@Override
	public boolean onTheme(final Rule rule) {
		// Only colour rules are handled, and they go to both views so the hidden one matches when
		// shown. Other rules return false.
		if(rule instanceof ColorRule) {
			final ColorRule colors = (ColorRule) rule;

			colors.apply(mTextView);
			colors.apply(mEditText);

			return true;
		} else {
			return false;
		}
	}

	private static final String BUNDLE_SUPER = "super";

	private static final String BUNDLE_TEXT = "text";

	@Override
	protected Parcelable onSaveInstanceState() {
		// The parent state and mText are wrapped together in one Bundle; onRestoreInstanceState
		// unpacks the same keys.
		final Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_SUPER, super.onSaveInstanceState());
		bundle.putString(BUNDLE_TEXT, mText);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		Parcelable superState = state;

		// A state that is not a Bundle goes to the parent unchanged and mText is left as it was.
		if(state instanceof Bundle) {
			final Bundle bundle = (Bundle) state;
			mText = bundle.getString(BUNDLE_TEXT);
			superState = bundle.getParcelable(BUNDLE_SUPER);
		}

		super.onRestoreInstanceState(superState);
		// Re-runs formatting, syncs both views and notifies the listener with the restored text.
		refresh();
	}
	
	/**
	 * Sets only the views' soft-input and enabled flags. It does not change mKeypadMode, which
	 * onTouch and setEditing still read.
	 */
	public void handleKeypadMode(String keypadMode){
		if("copypaste".equals(keypadMode)){
			allowCopyPasteOnly(mTextView);
			allowCopyPasteOnly(mEditText);
		}else if("none".equals(keypadMode)){
			mEditText.setEnabled(false);
			mTextView.setEnabled(false);
		}
	}

	public void allowCopyPasteOnly(TextView textView) {
		textView.setShowSoftInputOnFocus(false);
	}
	
	/**
	 * Override for different input types
	 */
	protected int getEditInputType(){
		return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

}
