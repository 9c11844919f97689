/*
 * Checks certificate chain verification and the do-not-disturb handling. chain reads each named
 * certificate from the app's assets when the name starts with the bundled CA folder, or otherwise
 * from the test resources, and hands the encoded certificates to the verifier to parse. The DnD
 * tests set the interruption filter and notification policy on the shadowed NotificationManager
 * and then simulate incoming calls through the stubbed engine to see which ones ring and which are
 * rejected.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import cz.dorvezo.forms.activity.PermissionActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DndAndCertificatesTest extends AppTestCase {

    private X509Certificate[] chain(CertificatesVerifier verifier, String... names) throws Exception {
        byte[][] der = new byte[names.length][];
        CertificateFactory factory = CertificateFactory.getInstance("X509");
        for (int i = 0; i < names.length; i++) {
            // Each stream is closed by try-with-resources once its certificate is parsed; a
            // missing resource makes the factory fail on a null stream.
            try (InputStream in = names[i].startsWith("ca-certificates/") ? context.getAssets().open(names[i])
                    : getClass().getResourceAsStream("/certificates/" + names[i])) {
                // The certificate is parsed and encoded again, so the verifier receives DER bytes
                // whatever the file format was.
                der[i] = factory.generateCertificate(in).getEncoded();
            }
        }
        return verifier.parse(der);
    }

    @Test
    public void bundledCaTrustsItsChainOnlyForItsHost() throws Exception {
        launch();
        CertificatesVerifier verifier = new CertificatesVerifier();
        // The verifier's load method is not public, so it is called through reflection to read its
        // bundled CAs before verifying.
        ReflectionHelpers.callInstanceMethod(verifier, "load");
        X509Certificate[] trusted = chain(verifier, "trusted-leaf.pem", "ca-certificates/provisioning-ca.pem");
        // A leaf signed by the bundled CA is accepted for localhost but refused for another host,
        // and a leaf without that CA is refused.
        assertTrue(verifier.verify("localhost", trusted));
        assertFalse(verifier.verify("example.com", trusted));
        assertFalse(verifier.verify("localhost", chain(verifier, "untrusted-leaf.pem")));
    }

    @Test
    public void dndStateAndRepeatCallerBreakingThrough() throws Exception {
        signIn("alice@acme", "wonderland");
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // Filter ALL means DnD is off, and PRIORITY means it is on.
        assertFalse(DndUtil.isDndOn());
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertTrue(DndUtil.isDndOn());
        // The policy lets repeat callers through and no other category.
        notifications.setNotificationPolicy(new NotificationManager.Policy(
                NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS, 0, 0));

        CallEvent first = Engine.simulateIncomingCall("+420777444555");
        // The first call from a number does not count as a priority caller.
        assertFalse(DndUtil.isPriorityNumberCalling());
        Instance.Calls.rejectIncomingHere(first, new Call.RejectReason("busy", Call.RejectReason.Type.User));
        Thread.sleep(5);
        // A second call from the same number after the first was rejected makes it a repeat
        // caller, and the flag is polled until it turns true.
        Engine.simulateIncomingCall("+420777444555");
        waitFor(DndUtil::isPriorityNumberCalling);
    }

    /** The app's DnD switch (account picker) turns calls away; under the system's DnD only a priority caller rings. */
    @Test
    public void engineTurnsCallsAwayUnderDnd() throws Exception {
        // Contacts permission is granted before startup, since the later policy allows calls from
        // contacts only.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = home("alice@acme", "wonderland");
        // The preference is set before the account picker is opened.
        Engine.setPreference("showImmediateDnd", "1");
        home.findViewById(R.id.tvSelectAccountView).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is a DialogFragment found by its tag, and the switch sits in its dialog.
        View dnd = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SelectAccountFragment"))
                .getDialog().findViewById(R.id.dnd_switch);
        dnd.performClick();
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(Engine.simulateIncomingCall("+420601111111")));
        // Turning the app's switch off again means the calls below are affected only by the system
        // DnD.
        dnd.performClick();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        notifications.setNotificationPolicy(new NotificationManager.Policy(NotificationManager.Policy.PRIORITY_CATEGORY_CALLS,
                NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS, 0));
        // Under the same policy two numbers are tried: the first is rejected and the second rings.
        assertEquals(Call.State.IncomingRejected, Instance.Calls.getState(Engine.simulateIncomingCall("+420777444555")));
        assertEquals(Call.State.IncomingRinging, Instance.Calls.getState(Engine.simulateIncomingCall("+420601111111")));
    }

    @Test
    public void permissionsScreenAsksForDndAccess() throws Exception {
        launch();
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.ZenAccess");
        // A settings activity with a matching intent filter is registered; the DEFAULT category is
        // needed for an implicit intent passed to startActivity to resolve to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);
        Activity screen = start(new Intent(context, PermissionActivity.class));
        View dnd = screen.findViewById(R.id.dnd);
        dnd.findViewById(R.id.permission_request).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        // The request may be started from either context, so the application shadow is checked if
        // the activity shadow has nothing.
        if (asked == null)
            asked = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, asked.getAction());

        // With policy access granted, a fresh screen hides the request button for DnD.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        screen = start(new Intent(context, PermissionActivity.class));
        assertEquals(View.GONE, screen.findViewById(R.id.dnd).findViewById(R.id.permission_request).getVisibility());
    }
}
