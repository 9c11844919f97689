/*
 * Robolectric checks of the first launch. A fresh install must land on the sign-in form with both
 * fields shown, and the first clickable span in the first link text must open its page.
 */
package cz.dorvezo.cloudsoftphone;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void freshInstallOpensTheSignInForm() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        assertTrue(first.findViewById(R.id.cloud_id).isShown());
        assertTrue(first.findViewById(R.id.password).isShown());
    }

    @Test
    public void signUpLinkOpensItsPage() throws Exception {
        TextView link = launch().findViewById(R.id.link1);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals("https://signup.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
