/*
 * Each test signs in, clicks through to Home and opens its keypad tab. The tests then check how
 * typed digits are rewritten, how the key grid fits once a number is shown, and whether touching
 * the number field brings up the soft keyboard.
 */
package cz.dorvezo.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeypadNumberTest extends AppTestCase {

    @Test
    public void keypadTurnsTheIddPrefixIntoPlus() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        TextWithSwKeyboardLayout number = openTab(home, "keypad", KeypadFragment.class).findViewById(R.id.keypad_number);
        // Typed as 00420777: the leading 00 equals the engine's default iddPrefix, so it becomes
        // "+" and the rest follows, giving "+420777"; deleting one character then leaves "+42077".
        int[] keys = {R.id.keypad_key_0, R.id.keypad_key_0, R.id.keypad_key_4, R.id.keypad_key_2,
                R.id.keypad_key_0, R.id.keypad_key_7, R.id.keypad_key_7, R.id.keypad_key_7};
        for (int key : keys)
            home.findViewById(key).performClick();
        assertEquals("+420777", number.getText());
        number.deleteChar();
        assertEquals("+42077", number.getText());

        // Calling addChar directly applies the rewrite too: "0" plus '0' makes "00", which is
        // shown as "+".
        number.setText("0");
        number.addChar('0');
        assertEquals("+", number.getText());
    }

    @Test
    public void allFourKeyRowsFitOnASmallScreenOnceANumberIsTyped() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        View grid = openTab(home, "keypad", KeypadFragment.class).findViewById(R.id.keypad_grid);
        home.findViewById(R.id.keypad_key_5).performClick();
        frames();
        // After one digit and a layout pass the contacts control is visible. The star row must
        // still sit below the row of 7, keep a height above zero and end inside the grid.
        assertTrue(home.findViewById(R.id.t9_contacts_control).isShown());
        View star = home.findViewById(R.id.keypad_key_star);
        assertTrue(star.getTop() >= home.findViewById(R.id.keypad_key_7).getBottom() && star.getHeight() > 0);
        assertTrue(star.getBottom() <= grid.getHeight());
    }

    @Test
    public void touchingTheNumberOpensTheSoftKeyboard() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        TextWithSwKeyboardLayout number = openTab(home, "keypad", KeypadFragment.class).findViewById(R.id.keypad_number);
        number.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf(home.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
