/*
 * Signs in, expects the welcome wizard to come next, and checks the licence dialog shown over it:
 * its web view holds the agreement text, it cannot be cancelled, and pressing the positive button
 * sets the agreed flag in GuiContext.
 */
package cz.dorvezo.content;

import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.gui.R;
import cz.dorvezo.testing.AppTestCase;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsDialogsTest extends AppTestCase {

    @Test
    public void theThemesEulaComesBeforeHomeAndAgreeingIsStored() throws Exception {
        assertTrue(next(signIn("alice@acme", "wonderland")) instanceof WelcomeWizardActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.eula_web_web);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("licence agreement"));
        // The dialog cannot be cancelled, so the only way past it is one of its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler's work is posted, so the looper is idled before the stored flag is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(GuiContext.instance().eulaAgreed.get());
    }
}
