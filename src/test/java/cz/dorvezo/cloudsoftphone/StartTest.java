package cz.dorvezo.cloudsoftphone;

import android.app.Activity;

import org.junit.Test;

import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void freshInstallOpensTheSignInForm() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        assertTrue(first.findViewById(R.id.cloud_id).isShown());
        assertTrue(first.findViewById(R.id.password).isShown());
    }

    @Test
    public void signInProvisionsAndLeavesTheSignInScreen() throws Exception {
        LoginActivity login = signIn("alice@acme", "wonderland");
        assertTrue(login.isFinishing());
    }
}
