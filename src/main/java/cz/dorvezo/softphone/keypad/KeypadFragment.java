/*
 * A dial pad screen whose number field is filled from the on-screen grid, hardware keys, or
 * callers of fillNumber. Each text change is passed to the host's T9 strip. The number and the
 * voicemail state can be handed in before the view exists: they are kept in fields and applied
 * when onCreateView builds the view. onDestroyView drops the view references, so every method that
 * touches a view checks for null first.
 */
package cz.dorvezo.softphone.keypad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

/**
 * The dial pad tab: digits typed with the buttons or keys go into the number field; the call button
 * dials it through the single-tap dial action; the voicemail button shows the default account's
 * voicemail counts.
 */
public class KeypadFragment extends HomeFragment {
    private static final Log LOG = new Log(KeypadFragment.class);

    /**
     * Bound to the inflated view and cleared in onDestroyView, so it is null before the view is
     * created and after it is destroyed.
     */
    @Nullable
    private TextWithSwKeyboardLayout mNumberField;
    @Nullable
    private TextView mVoicemailButton;
    /** A number handed in before the view exists. */
    @Nullable
    private String mPendingNumber;
    /**
     * Kept together with mVoicemailRecord so that updateVoicemailButton can redraw the button
     * whenever the view is recreated.
     */
    @Nullable
    private String mVoicemailAccountId;
    @Nullable
    private Voicemail.Record mVoicemailRecord;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.keypad_fragment, container, false);
        mNumberField = view.findViewById(R.id.keypad_number);
        // Only the text is forwarded to onNumberChanged; the country code passed to the listener
        // is not used.
        mNumberField.setChangeListener((text, countryCode) -> onNumberChanged(text));
        final ViewGroup grid = view.findViewById(R.id.keypad_grid);
        // Only direct children of the grid are wired, and only Buttons whose tag is a String.
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View child = grid.getChildAt(i);
            if (child instanceof Button && child.getTag() instanceof String) {
                // Only the first character of the tag is used, so a tag of "5" makes the button
                // add '5'.
                final char key = ((String) child.getTag()).charAt(0);
                child.setOnClickListener(v -> addChar(key));
                // Only the '0' button gets a long press, which adds '+' instead of '0'.
                if (key == '0')
                    child.setOnLongClickListener(v -> {
                        addChar('+');
                        return true;
                    });
            }
        }
        view.findViewById(R.id.keypad_call).setOnClickListener(v -> dial());
        final View delete = view.findViewById(R.id.keypad_delete);
        delete.setOnClickListener(v -> deleteChar());
        // Returning true consumes the long press, so the normal click (deleting one character)
        // does not also fire.
        delete.setOnLongClickListener(v -> {
            clearDialedNumber();
            return true;
        });
        mVoicemailButton = view.findViewById(R.id.keypad_voicemail);
        // A number stored by fillNumber before the view existed is applied now and then cleared,
        // so getDialedNumber reads from the field from here on.
        if (mPendingNumber != null) {
            mNumberField.setText(mPendingNumber);
            mPendingNumber = null;
        }
        updateVoicemailButton();
        return view;
    }

    @Override
    public void onDestroyView() {
        // With these null, later calls to fillNumber go back to storing a pending number, and
        // addChar or deleteChar do nothing.
        mNumberField = null;
        mVoicemailButton = null;
        super.onDestroyView();
    }

    @Override
    protected int getSoftInputMode() {
        // Keeps the system keyboard hidden, since digits come from the grid and hardware keys, and
        // pans the window rather than resizing it.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    /** The typed number, empty when none. */
    @NonNull
    public String getDialedNumber() {
        // Before the view exists, this returns the pending number; if there is none, it returns
        // "".
        if (mNumberField == null)
            return mPendingNumber != null ? mPendingNumber : "";
        final String text = mNumberField.getText();
        return text != null ? text : "";
    }

    /** Replaces the typed number. */
    public void fillNumber(@Nullable String number) {
        // The number is stored as given, null included, and is applied in onCreateView. A null
        // pending number is simply not applied.
        if (mNumberField == null) {
            mPendingNumber = number;
            return;
        }
        mNumberField.setText(number != null ? number : "");
    }

    /** Clears the typed number. */
    public void clearDialedNumber() {
        // Before the view exists, this stores "" as the pending number, and onCreateView later
        // writes that into the field.
        fillNumber("");
    }

    private void addChar(char ch) {
        if (mNumberField != null)
            mNumberField.addChar(ch);
    }

    private void deleteChar() {
        if (mNumberField != null)
            mNumberField.deleteChar();
    }

    private void onNumberChanged(@Nullable String text) {
        final FragmentActivity activity = getActivity();
        // The query reaches the T9 strip only when the host is a HomeActivity that supplies a
        // control.
        if (activity instanceof HomeActivity) {
            final T9ContactsControl t9 = ((HomeActivity) activity).getT9ContactsControl();
            if (t9 != null)
                t9.setQuery(text);
        }
    }

    /** Dials the typed number through the single-tap dial action. */
    void dial() {
        // The number is trimmed first, so "  " becomes "" and is logged rather than dialed.
        final String number = getDialedNumber().trim();
        if (TextUtils.isEmpty(number)) {
            LOG.debug("Nothing to dial");
            return;
        }
        Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "dialer", null);
    }

    /**
     * Keys typed on a hardware keyboard: digits, * and # are added, Delete removes, Call and Enter
     * dial.
     *
     * @return whether the key was used
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // This relies on KEYCODE_0 to KEYCODE_9 being consecutive. For example, KEYCODE_7 is
        // KEYCODE_0 + 7, so it adds '0' + 7 = '7'.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            addChar((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                addChar('*');
                return true;
            case KeyEvent.KEYCODE_POUND:
                addChar('#');
                return true;
            case KeyEvent.KEYCODE_PLUS:
                addChar('+');
                return true;
            case KeyEvent.KEYCODE_DEL:
                deleteChar();
                return true;
            case KeyEvent.KEYCODE_CALL:
            // Call and Enter both dial, and both go through the same empty-number check in dial().
            case KeyEvent.KEYCODE_ENTER:
                dial();
                return true;
            default:
                // Returning false leaves every other key to the caller.
                return false;
        }
    }

    /**
     * Shows the voicemail button for an account: with its new/old message counts, or hidden when
     * there is no voicemail (unless the button is always visible).
     */
    public void setupVoicemailButtonForAccount(@Nullable String accountId, @Nullable Voicemail.Record record) {
        mVoicemailAccountId = accountId;
        mVoicemailRecord = record;
        updateVoicemailButton();
    }

    private void updateVoicemailButton() {
        if (mVoicemailButton == null)
            return;
        final GuiContext context = GuiContext.peekInstance();
        // The setting counts as on only when the context is a SoftphoneGuiContext and its value is
        // TRUE; a null value counts as off.
        final boolean alwaysVisible = context != null
                && context instanceof SoftphoneGuiContext
                && Boolean.TRUE.equals(((SoftphoneGuiContext) context).voiceMailButtonAlwaysVisible.get());
        // With an account but no record, the button is shown only when alwaysVisible is set, and
        // then it reads 0 new and 0 old.
        if (mVoicemailAccountId == null || (mVoicemailRecord == null && !alwaysVisible)) {
            mVoicemailButton.setVisibility(View.GONE);
            return;
        }
        mVoicemailButton.setVisibility(View.VISIBLE);
        final int newMessages = mVoicemailRecord != null ? mVoicemailRecord.newMessages : 0;
        final int oldMessages = mVoicemailRecord != null ? mVoicemailRecord.oldMessages : 0;
        // The counts are passed to the string in the order new, then old.
        mVoicemailButton.setText(getString(R.string.keypad_voicemail, newMessages, oldMessages));
    }
}
