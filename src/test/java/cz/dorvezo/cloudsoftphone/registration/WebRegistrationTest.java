/*
 * Checks the web registration screen by calling its WebView client and JavaScript bridge directly,
 * the way the WebView would. Setup points the stubbed startup at a web-registration screen
 * definition, launches it, and keeps the WebView and the client taken from its shadow. Most steps
 * end by idling the main looper, so dialogs, started activities and page loads posted to the main
 * thread exist before anything is asserted. Provisioning finishes asynchronously, so those tests
 * poll with waitFor instead of asserting at once. The property is cleared after each test, so
 * later tests start from the default screen.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QrScannerJsInterface;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.stubs.engine.ShadowStartupInitialScreen;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebRegistrationTest extends AppTestCase {

    /**
     * The first load is asserted to be this address, and the error tests build their failing
     * sub-page from it.
     */
    private static final String PAGE = "https://registration.example/register";

    private WebRegistrationActivity mScreen;
    private WebView mWebView;
    private WebViewClient mClient;

    @Before
    public void openRegistrationPage() throws Exception {
        // This must happen before launch(); the cast on the next line relies on the launched
        // activity being the web registration screen.
        System.setProperty(ShadowStartupInitialScreen.FILE_PROPERTY, "stubs/initial-screens/web_registration.xml");
        mScreen = (WebRegistrationActivity) launch();
        mWebView = mScreen.findViewById(R.id.web_view);
        // The tests call the callbacks of this client directly, standing in for the WebView's own
        // calls.
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    @After
    public void defaultSignIn() {
        // System properties live for the whole JVM, so leaving this set would change the first
        // screen of every later test.
        System.clearProperty(ShadowStartupInitialScreen.FILE_PROPERTY);
    }

    /** A main-frame request for the url, as the page makes it. */
    private static WebResourceRequest request(String url) {
        // Only the URL varies: every request is a top-level GET with a user gesture, no redirect
        // and no headers, so the client treats it as a link the user tapped on the page.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * True means the client took the URL over instead of letting the WebView load it; the looper
     * is idled so whatever the client posted has run before the caller checks.
     */
    private boolean follow(String url) {
        boolean handled = mClient.shouldOverrideUrlLoading(mWebView, request(url));
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void linksOnThePageMailOrProvision() throws Exception {
        assertEquals(PAGE, shadowOf(mWebView).getLastLoadedUrl());
        assertTrue(follow("mailto:support@example.com"));
        Intent mail = shadowOf(mScreen.getApplication()).getNextStartedActivity();
        // Action and data are joined into one string so a failing assertion shows both values
        // together.
        assertEquals(Intent.ACTION_VIEW + " mailto:support@example.com", mail.getAction() + " " + mail.getDataString());
        // A scheme link carrying a bad password must be claimed by the client and end in an error
        // dialog rather than provisioning.
        assertTrue(follow("cloudsoftphone:bob@acme:wrong"));
        // The error dialog is dismissed so that it does not sit over the screen when the good link
        // is followed.
        dialogSaying("Invalid username or password.").dismiss();
        assertTrue(follow("cloudsoftphone:bob@acme:builder"));
        // Provisioning runs off the main thread, so the test polls until the service reports it
        // done before reading the stored code.
        waitFor(() -> Embryo.getService(ProvisioningService.class).isProvisioned());
        assertEquals("acme-bob", Engine.getPreference("provCode"));
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void browserLinkReachesTheOpenPage() throws Exception {
        // The link comes in through the launcher alias, as a browser would send it, and the alias
        // only forwards it.
        android.app.Activity link = start(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftphone:carol@globex:secret42"))
                .setClassName(context, "cz.dorvezo.cloudsoftphone.LoginAlias"));
        Intent routed = shadowOf(link).getNextStartedActivity();
        assertEquals(WebRegistrationActivity.class.getName(), routed.getComponent().getClassName());
        // The forwarded intent goes to the screen that is already open through onNewIntent, not to
        // a new instance.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(mScreen, routed);
        waitFor(() -> "globex-carol".equals(Engine.getPreference("provCode")));
    }

    @Test
    public void pageErrorOffersRetry() throws Exception {
        // The failing sub-page is loaded first so that the retry has a URL to go back to.
        mWebView.loadUrl(PAGE + "/step2");
        mClient.onReceivedError(mWebView, request(PAGE + "/step2"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Loading a blank page after the error makes the last loaded URL differ, so the final
        // assertion proves the retry reloaded the failed page and did not just leave the current
        // one.
        mWebView.loadUrl("about:blank");
        dialogSaying(mScreen.getString(R.string.login_registration_error_message))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE + "/step2", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorIgnoreStaysCancelLeaves() throws Exception {
        // A shadow-created handler records whether cancel or proceed was called, which the
        // assertions read.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The dialog text is the generic error string filled with the reason for this certificate
        // error code.
        mClient.onReceivedSslError(mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PAGE));
        dialogSaying(mScreen.getString(R.string.login_registration_other_error_message,
                mScreen.getString(R.string.error_certificate_is_not_trusted))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing the positive button on the untrusted-certificate dialog cancels the load and
        // never proceeds, and the screen stays open.
        assertTrue(shadowOf(handler).wasCancelCalled() && !shadowOf(handler).wasProceedCalled());
        // The same handler is reused; after the negative button on the expired-certificate dialog
        // the activity is finishing.
        mClient.onReceivedSslError(mWebView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, PAGE));
        dialogSaying(mScreen.getString(R.string.login_registration_other_error_message,
                mScreen.getString(R.string.error_certificate_is_expired))).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void qrCodeScannedForThePageProvisions() throws Exception {
        ((QrScannerJsInterface) shadowOf(mWebView).getJavascriptInterface("softphoneJsInterface")).scanQrCode();
        // The scan request is posted to the main thread, so the looper must run before the started
        // activity can be read.
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(mScreen).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner result is a string list extra; a single scheme link in it must provision
        // just as following the link on the page does.
        shadowOf(mScreen).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                QRCodeActivity.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("cloudsoftphone:bob@acme:builder"))));
        waitFor(() -> "acme-bob".equals(Engine.getPreference("provCode")));
    }
}
