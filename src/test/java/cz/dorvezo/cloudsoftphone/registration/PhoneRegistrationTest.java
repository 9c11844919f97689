/*
 * Robolectric tests of phone-number registration: the number screen with its country picker, the
 * passcode screen it starts, SMS timeout handling and the retry countdown, all against the stub
 * provisioning server. Before each test, the initial screen is switched to the phone registration
 * setup and the network country is faked as Germany. After each test, that property and the
 * untrusted-certificate property are cleared. The helpers drive the picker and look for a started
 * passcode screen among the queued starts.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.ShadowStartupInitialScreen;
import cz.dorvezo.stubs.provisioning.ProvisioningServer;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneRegistrationTest extends AppTestCase {

    @Before
    public void phoneRegistration() {
        // With this file set, launch opens the phone registration screen instead of the sign-in
        // form.
        System.setProperty(ShadowStartupInitialScreen.FILE_PROPERTY, "stubs/initial-screens/phone_registration.xml");
        // The number screen takes its default country from this ISO code, which gives +49 in the
        // first test.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
    }

    @After
    public void defaults() {
        System.clearProperty(ShadowStartupInitialScreen.FILE_PROPERTY);
        System.clearProperty(ProvisioningServer.UNTRUSTED_CERTIFICATE_PROPERTY);
    }

    private static String text(PhoneActivity phone, int id) {
        return ((TextView) phone.findViewById(id)).getText().toString();
    }

    /** Picks the country through the picker's search, types the number and presses Next. */
    private static void enter(PhoneActivity phone, String search, String number) {
        phone.findViewById(R.id.country_layout).performClick();
        // Idling lets the picker fragment commit before it is looked up by its tag.
        ShadowLooper.idleMainLooper();
        CountryPicker picker = (CountryPicker) phone.getSupportFragmentManager().findFragmentByTag("CountryPicker");
        picker.getSearchEditText().setText(search);
        ListView list = picker.getCountryListView();
        // The search must narrow the list to exactly one country in one section, so clicking
        // position 0 picks it. The search ignores case: "SLOVAK" here, "czech" in other tests.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((SectionIndexer) list.getAdapter()).getSections().length);
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        TextView field = phone.findViewById(R.id.phone);
        field.setText(number);
        // The done action comes before Next, as the keyboard's done key would send it.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The passcode screen's intent if one was started (the host queues all screens' starts). */
    private static Intent passcodeStarted(Activity activity) {
        // Drains the started-for-result queue, skipping other intents such as the number hint
        // picker, until a PasscodeActivity intent appears; returns null when none is queued.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null
                    && PasscodeActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                return next.intent;
            }
        }
        return null;
    }

    private PasscodeActivity passcodeScreen(Activity activity) throws Exception {
        // The one-element array lets the lambda keep the intent once found; the short-circuit then
        // stops draining the queue further.
        Intent[] found = new Intent[1];
        waitFor(() -> found[0] != null || (found[0] = passcodeStarted(activity)) != null);
        return (PasscodeActivity) start(found[0]);
    }

    @Test
    public void numberScreenTakesTheDeviceCountryAndRefusesABadNumber() throws Exception {
        PhoneActivity phone = (PhoneActivity) launch();
        assertEquals("+49", text(phone, R.id.country_code));
        assertFalse(phone.findViewById(R.id.next).isEnabled());
        // The first queued start is the phone-number hint picker. Returning +491511234567 fills
        // the field with 1511234567, because +49 is already the chosen country code.
        Intent picker = shadowOf(phone).getNextStartedActivityForResult().intent;
        shadowOf(phone).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                Credential.EXTRA_KEY, new Credential.Builder("+491511234567").build()));
        assertEquals("1511234567", text(phone, R.id.phone));
        assertTrue(phone.findViewById(R.id.next).isEnabled());

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network, Next shows the connect dialog; the saved network info is put back for
        // the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        phone.findViewById(R.id.next).performClick();
        dialogSaying(phone.getString(R.string.please_connect_to_network)).dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Slovakia's +421 plus 12 gives +42112, which is refused, so no passcode screen is queued.
        enter(phone, "SLOVAK", "12");
        assertEquals("+421", text(phone, R.id.country_code));
        dialogSaying("The phone number +42112 cannot be registered.");
        assertEquals(null, passcodeStarted(phone));
    }

    @Test
    public void passcodeFromTheSmsProvisions() throws Exception {
        PhoneActivity phone = (PhoneActivity) launch();
        enter(phone, "czech", "601123456");
        // After entry the number is shown in groups of three digits.
        assertEquals("601 123 456", text(phone, R.id.phone));
        PasscodeActivity passcode = passcodeScreen(phone);
        TextView code = passcode.findViewById(R.id.passcode);
        // Submit stays disabled until some code is typed. Any nonempty text enables it, and a
        // wrong code brings the invalid-passcode dialog.
        assertFalse(passcode.findViewById(R.id.submit_container).isEnabled());
        code.setText("abc");
        assertTrue(passcode.findViewById(R.id.submit_container).isEnabled());
        passcode.findViewById(R.id.submit_container).performClick();
        dialogSaying("The passcode is not valid.").dismiss();
        // issuedPasscode gives the code the stub issued for the full number, here +420 followed by
        // 601123456.
        code.setText(ProvisioningServer.start().issuedPasscode("+420601123456"));
        passcode.findViewById(R.id.submit_container).performClick();
        waitFor(() -> Embryo.getService(ProvisioningService.class).isProvisioned());
        // An accepted passcode closes its screen.
        assertTrue(passcode.isFinishing());
    }

    @Test
    public void countriesShowTheirFlags() throws Exception {
        PhoneActivity phone = (PhoneActivity) launch();
        // The current country's flag is a bitmap at once, while flags in the picker list load
        // later, hence the waitFor.
        assertTrue(((ImageView) phone.findViewById(R.id.flag)).getDrawable() instanceof BitmapDrawable);
        phone.findViewById(R.id.country_layout).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = ((CountryPicker) phone.getSupportFragmentManager().findFragmentByTag("CountryPicker")).getCountryListView();
        ImageView flag = list.getAdapter().getView(0, null, list).findViewById(R.id.country_flag_img);
        waitFor(() -> flag.getDrawable() instanceof BitmapDrawable);

        ViewGroup links = phone.findViewById(R.id.link_container);
        // The last child of the link container is the WebView. A dynamic proxy stands in for
        // WebResourceRequest: getUrl returns an image address and other queries answer false. The
        // error handler must then load no data into the page.
        WebView page = (WebView) links.getChildAt(links.getChildCount() - 1);
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse("https://registration.example/logo.png") : false);
        shadowOf(page).getWebViewClient().onReceivedError(page, image, null);
        assertEquals(null, shadowOf(page).getLastLoadData());
    }

    @Test
    public void tryAgainAfterTheSmsTimeoutKeepsTheCodeValid() throws Exception {
        PhoneActivity phone = (PhoneActivity) launch();
        enter(phone, "czech", "601123456");
        PasscodeActivity passcode = passcodeScreen(phone);
        SharedPreferences timer = passcode.getSharedPreferences(LoginActivityBase.SHARED_PREFERENCES, 0);
        long deadline = timer.getLong(LoginActivityBase.TIME_LEFT_KEY, 0);
        // Moves the clock one second forward, so the deadline stored for the new request is
        // strictly later than the old one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // so that the new request's deadline is later
        shadowOf(passcode.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION); // the system's Play services send it
        // A TIMEOUT status means no SMS arrived. The positive button of the dialog that follows
        // asks for a new code.
        passcode.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored deadline grows once the new request is made; the code issued for the number
        // is then accepted.
        waitFor(() -> timer.getLong(LoginActivityBase.TIME_LEFT_KEY, 0) > deadline);
        ((TextView) passcode.findViewById(R.id.passcode)).setText(ProvisioningServer.start().issuedPasscode("+420601123456"));
        passcode.findViewById(R.id.submit_container).performClick();
        waitFor(() -> Embryo.getService(ProvisioningService.class).isProvisioned());
    }

    @Test
    public void retryWaitsForTheCountdownAndAPendingVerificationResumes() throws Exception {
        // The untrusted certificate makes the number screen ask first; accepting it goes on to the
        // passcode screen.
        System.setProperty(ProvisioningServer.UNTRUSTED_CERTIFICATE_PROPERTY, "true");
        PhoneActivity phone = (PhoneActivity) launch();
        enter(phone, "czech", "601123456");
        dialogSaying(phone.getString(R.string.certificate_invalid,
                Uri.parse(ProvisioningServer.start().getUrl()).getHost()))
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        PasscodeActivity passcode = passcodeScreen(phone);
        TextView retry = passcode.findViewById(R.id.retry);
        assertFalse(retry.isEnabled());
        // Back does not close the passcode screen while a verification is pending.
        passcode.onBackPressed();
        assertFalse(passcode.isFinishing());

        // A new launch goes straight to a passcode screen, resuming the pending verification.
        passcodeScreen(launch());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten seconds into the countdown, the label ends with the remaining seconds in
        // parentheses, 18 or 19 by the pattern. Twenty-one more seconds end the countdown and
        // enable the button.
        assertTrue(retry.getText().toString(), retry.getText().toString().matches(".* \\(1[89]\\)"));
        assertFalse(retry.isEnabled());
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertTrue(retry.isEnabled());
        retry.performClick();
        // Pressing the enabled retry closes the passcode screen.
        assertTrue(passcode.isFinishing());
    }
}
