/*
 * Drives the settings entries for exit and reset from a signed-in home screen. fromSettings opens
 * Settings through the home menu, taps each given entry by its visible text and returns the
 * activity started last. The two exit tests differ only in whether "Confirm exit" is tapped before
 * "Exit", and that changes which dialog appears and when the engine stops. The reset test follows
 * the restart through any activities that finish at once until it reaches sign-in, then signs in
 * as another user.
 */
package cz.dorvezo.softphone.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;
import cz.dorvezo.util.ExitActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exit from the home menu's settings, and reset then sign in again. */
public class ExitAndResetTest extends AppTestCase {

    /** Opens Settings from the home menu and taps the form entry with the given title. */
    private Activity fromSettings(String... titles) throws Exception {
        // Signs in and opens the home screen; the title taps rely on this signed-in state.
        HomeActivity home = home("alice@acme", "wonderland");
        shadowOf(home).clickMenuItem(HomeActivity.MENU_SETTINGS);
        // next returns the activity the given one started, here the Settings screen opened by the
        // menu item.
        Activity settings = next(home);
        for (String title : titles) {
            click(settings.getWindow().getDecorView(), title);
            // Idles after each tap, so whatever a tap posts has run before the next title is
            // looked for.
            ShadowLooper.idleMainLooper();
        }
        // The result is whatever the last tap started from Settings, such as ExitDialogActivity or
        // ResetActivity.
        return next(settings);
    }

    private static boolean click(View view, String title) {
        // Matches a TextView whose whole text equals the title, so "Exit" does not match "Confirm
        // exit", and returns what performClick returns.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString()))
            return view.performClick();
        // Depth-first over the children; the loop ends at once for a view that is not a ViewGroup,
        // and the search stops at the first match that was clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (click(((ViewGroup) view).getChildAt(i), title))
                return true;
        return false;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitWithConfirmationShowsProgressAndStopsTheEngine() throws Exception {
        // "Confirm exit" is tapped before "Exit", so the exit asks first and its positive button
        // reads "Exit".
        Activity exit = fromSettings("Confirm exit", "Exit");
        assertTrue(exit instanceof ExitDialogActivity);
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertEquals("Exit", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The engine is still running while the confirmation is on screen.
        assertTrue(Instance.isInitialized());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming replaces the dialog with a new one still showing, while the engine is already
        // stopped and ExitActivity is started.
        assertTrue(latestDialog() != confirm && latestDialog().isShowing());
        assertFalse(exit.isFinishing());
        assertFalse(Instance.isInitialized());
        assertEquals(ExitActivity.class.getName(), next(exit).getClass().getName());
    }

    @Test
    public void exitWithoutConfirmationEndsAtOnce() throws Exception {
        Activity exit = fromSettings("Exit");
        assertTrue(exit instanceof ExitDialogActivity);
        // Without the confirm tap the dialog offers only "OK", and the engine is already down when
        // it appears.
        assertEquals("OK", ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(Instance.isInitialized());
    }

    @Test
    public void resetDropsTheProvisioningAndRestartsIntoSignIn() throws Exception {
        Activity reset = fromSettings("Reset application");
        assertTrue(reset instanceof ResetActivity);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the reset drops provisioning and removes every account from the engine.
        assertFalse(Embryo.getService(ProvisioningService.class).isProvisioned());
        assertEquals(0, Engine.accountIds().length);
        Activity restarted = next(reset);
        // Activities of the restart that finish straight away are skipped until one stays, which
        // must be the sign-in screen.
        while (restarted.isFinishing())
            restarted = next(restarted);
        submit((LoginActivity) restarted, "bob@acme", "builder");
        // Signing in again as bob provisions afresh, and the engine then holds exactly one
        // account.
        waitFor(() -> Embryo.getService(ProvisioningService.class).isProvisioned());
        assertEquals(1, Engine.accountIds().length);
    }
}
