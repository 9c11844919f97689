/*
 * Robolectric tests of the cloud sign-in on LoginActivity: typed credentials, QR scans, NFC tags,
 * router intents, shared links and images. Each runs against the stub provisioning server and is
 * checked through the provisioning state and the provCode preference that the stub engine stores.
 * launch, start, submit, signIn, dialogSaying, waitFor and context are inherited from AppTestCase.
 * Tests that change system properties for the stub server or the initial screen restore them in
 * finally, so later tests see the default setup.
 */
package cz.dorvezo.cloudsoftphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.text.InputType;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.stubs.engine.ShadowStartupInitialScreen;
import cz.dorvezo.stubs.provisioning.ProvisioningServer;
import cz.dorvezo.testing.AppTestCase;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.DeviceLogFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudSignInTest extends AppTestCase {

    /**
     * Serves as the waitFor condition after a sign-in. Provisioning completes only after submit
     * returns, so a direct assert right after submit could see false.
     */
    private static boolean provisioned() {
        return Embryo.getService(ProvisioningService.class).isProvisioned();
    }

    @Test
    public void failedSignInsShowTheirErrorThenAnotherUserSignsIn() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        submit(login, "bob@acme", "wrong");
        dialogSaying("Invalid username or password.").dismiss();
        submit(login, "bob@initech", "builder");
        dialogSaying(login.getString(R.string.cloud_id_not_found)).dismiss();
        submit(login, "bob@lockedco", "builder");
        dialogSaying(login.getString(R.string.cloud_id_locked)).dismiss();
        // An ID with nothing after @ is refused locally with the fill-all message; the assert
        // below shows that none of the failures provisioned.
        submit(login, "alice@", "wonderland");
        dialogSaying(login.getString(R.string.please_fill_all)).dismiss();
        assertFalse(provisioned());

        submit(login, "bob@acme", "builder");
        waitFor(CloudSignInTest::provisioned);
        assertEquals("acme-bob", Engine.getPreference("provCode"));
        assertTrue(login.isFinishing());
        // A successful sign-in finishes the form and starts the welcome wizard, checked by class
        // name.
        assertEquals("cz.dorvezo.wizard.WelcomeWizardActivity",
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStopsTheDownloadSilently() throws Exception {
        // A loopback socket on a free port (port 0) with backlog 1 that never accepts or answers.
        // The download connects but gets no reply, so it stays in progress until cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(ProvisioningServer.URL_PROPERTY, "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
            LoginActivity login = (LoginActivity) launch();
            submit(login, "alice@acme", "wonderland");
            assertTrue(login.isDownloadingProvisioning());
            // While a download runs, clicking the submit container cancels it.
            login.findViewById(R.id.submit_container).performClick();
            // The sleep and then idling let work posted from other threads reach the main looper
            // before the asserts.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertFalse(login.isDownloadingProvisioning());
            // A cancel shows no dialog, unlike a failed download.
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Points the property back at the regular stub server; start() is called to get its
            // URL.
            System.setProperty(ProvisioningServer.URL_PROPERTY, ProvisioningServer.start().getUrl());
        }
    }

    @Test
    public void noNetworkShowsTheNetworkDialog() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        // With no active network the submit is refused before any request, so nothing is
        // provisioned.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit(login, "alice@acme", "wonderland");
        dialogSaying(login.getString(R.string.please_connect_to_network));
        assertFalse(provisioned());
    }

    @Test
    public void trustingTheCertificateCompletesTheSignIn() throws Exception {
        // Makes the stub server present a certificate the app does not trust; the dialog names the
        // server's host.
        System.setProperty(ProvisioningServer.UNTRUSTED_CERTIFICATE_PROPERTY, "true");
        try {
            LoginActivity login = (LoginActivity) launch();
            submit(login, "alice@acme", "wonderland");
            AlertDialog dialog = dialogSaying(login.getString(R.string.certificate_invalid,
                Uri.parse(ProvisioningServer.start().getUrl()).getHost()));
            assertFalse(provisioned());
            // Accepting the certificate continues the same sign-in without submitting again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(CloudSignInTest::provisioned);
        } finally {
            System.clearProperty(ProvisioningServer.UNTRUSTED_CERTIFICATE_PROPERTY);
        }
    }

    @Test
    public void shareLogsAfterAFailedSignIn() throws Exception {
        LoginActivity login = (LoginActivity) launch();
        submit(login, "bob@acme", "wrong");
        // The negative button of a failure dialog shares logs. The started intent wraps a send
        // intent in EXTRA_INTENT, and that intent's EXTRA_STREAM names a file in the device log
        // directory.
        dialogSaying("Invalid username or password.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent send = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String text = new String(Files.readAllBytes(
                new File(DeviceLogFiles.getLogDir(login), log.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        // The log must hold the failure with result code 5 and the server's message. The text is
        // passed as the assert message, so a mismatch prints the log.
        assertTrue(text, text.contains("Failed with result 5: Invalid username or password."));
    }

    @Test
    public void scannedQrCodeSignsIn() throws Exception {
        // The scan option depends on a camera, so the feature is set before launch and the
        // permission is granted right after.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        LoginActivity login = (LoginActivity) launch();
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(login.findViewById(R.id.scan_layout).isShown());
        login.findViewById(R.id.scan_image).performClick();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // Returns a scanner result list as QRCodeActivity would. The scanned text uses the same
        // scheme:id:password form that links use.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                QRCodeActivity.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("cloudsoftphone:bob@acme:builder"))));
        waitFor(CloudSignInTest::provisioned);
        assertEquals("acme-bob", Engine.getPreference("provCode"));
    }

    @Test
    public void routerAccountOrNfcTagSignsIn() throws Exception {
        // Tries three entry points in turn: a router intent carrying a parsed CloudAccount, an NFC
        // tag that starts a new form, and a tag delivered to a form already open.
        start(new Intent(context, LoginActivity.class).setAction("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT")
                .putExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT", CloudAccount.parseRaw("carol@globex:secret42")));
        waitFor(CloudSignInTest::provisioned);
        assertEquals("globex-carol", Engine.getPreference("provCode"));

        // Clearing provisioning between steps makes each entry point sign in from scratch.
        Embryo.getService(ProvisioningService.class).clearProvisioning();
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(context, LoginActivity.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                        new NdefMessage(NdefRecord.createUri("cloudsoftphone:bob@acme:builder"))});
        LoginActivity tagged = (LoginActivity) start(tag);
        waitFor(() -> "acme-bob".equals(Engine.getPreference("provCode")));
        // Waits for that download to end, so the first tagged screen is idle before the next step.
        waitFor(() -> !tagged.isDownloadingProvisioning());

        Embryo.getService(ProvisioningService.class).clearProvisioning();
        LoginActivity login = (LoginActivity) start(new Intent(context, LoginActivity.class));
        // Delivers the tag to the open form through onNewIntent followed by onResume, as the
        // system does for a running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(login, new Intent(tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createUri("cloudsoftphone:carol@globex:secret42"))}));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        waitFor(() -> "globex-carol".equals(Engine.getPreference("provCode")) && !login.isDownloadingProvisioning());
        // Resuming the earlier tagged screen must not start another download from the tag it was
        // opened with.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tagged); // back on the screen
        assertFalse(tagged.isDownloadingProvisioning());
    }

    /**
     * Native graphics mode, so creating the Bitmap and compressing it to PNG produce real pixels
     * the app can decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedAccountLinkOrQrImageSignsIn() throws Exception {
        // A content: link to the ContentAlias entry. The second half writes a QR image and opens
        // its file URI through the same alias.
        Intent shared = new Intent(Intent.ACTION_VIEW, Uri.parse("content:alice@acme:wonderland"))
                .setClassName(context, "cz.dorvezo.cloudsoftphone.ContentAlias");
        start(shared);
        waitFor(CloudSignInTest::provisioned);

        Embryo.getService(ProvisioningService.class).clearProvisioning();
        BitMatrix matrix = new QRCodeWriter().encode("cloudsoftphone:bob@acme:builder", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Row-major fill: pixel i is column i % 200 and row i / 200. Set modules become opaque
            // black, the rest -1, which as ARGB is 0xffffffff, opaque white.
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xff000000 : -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
        File file = new File(context.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start(shared.setData(Uri.fromFile(file)));
        waitFor(() -> "acme-bob".equals(Engine.getPreference("provCode")));
    }

    @Test
    public void browserLinkSignsInWhetherOrNotTheFormIsOpen() throws Exception {
        // A failing link shows the error but leaves the form open, so a second link sent through
        // onNewIntent signs in from the same screen.
        Activity login = start(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftphone:bob@acme:wrong"))
                .setClassName(context, "cz.dorvezo.cloudsoftphone.LoginAlias"));
        dialogSaying("Invalid username or password.").dismiss();
        assertFalse(login.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(login, new Intent(Intent.ACTION_VIEW,
                Uri.parse("cloudsoftphone:bob@acme:builder")).setClassName(context, "cz.dorvezo.cloudsoftphone.LoginAlias"));
        waitFor(CloudSignInTest::provisioned);
        assertEquals("acme-bob", Engine.getPreference("provCode"));
    }

    @Test
    public void shareSheetOffersNoSignInButImagesStillOpen() {
        PackageManager packages = context.getPackageManager();
        // No activity of the package answers ACTION_SEND for an image, while ACTION_VIEW of the
        // same type resolves to the content alias.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(context.getPackageName());
        assertTrue(packages.queryIntentActivities(send, 0).isEmpty());
        assertEquals(InitialActivityBase.ALIAS_CONTENT,
                packages.resolveActivity(send.setAction(Intent.ACTION_VIEW), 0).activityInfo.name);
    }

    @Test
    public void cloudThemeIsInstalledWithTheSignIn() throws Exception {
        // Signing into this account installs its cloud theme, checked through the primary color.
        signIn("carol@globex", "secret42");
        assertEquals(Color.parseColor("#2E7D32"), Theme.getColorInt("primary"));
    }

    @Test
    public void credentialsClearedWhenTheLastSignInScreenGoesToTheBackground() throws Exception {
        // The static sessionDepth field is reset by reflection, so counts left by earlier tests in
        // the same JVM do not affect when credentials are cleared.
        Field depth = LoginActivity.class.getDeclaredField("sessionDepth");
        depth.setAccessible(true);
        depth.set(null, 0); // as in a new process
        File config = new File(context.getCacheDir(), "clearing_screen.xml");
        // Copies the bundled initial screen with clearCredentials turned on, and inserts a
        // password keyboard type and a review list just before retrySeconds.
        Files.write(config.toPath(), new String(Files.readAllBytes(Paths.get("src/main/assets/initial_screen.xml")), StandardCharsets.UTF_8)
                .replace(">false</clearCredentials", ">true</clearCredentials").replace("<retrySeconds>", "<passwordKeyboardType>"
                + "emailaddress</passwordKeyboardType><reviewAccountNumbers><item>*</item></reviewAccountNumbers><retrySeconds>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(ShadowStartupInitialScreen.FILE_PROPERTY, config.getPath());
        try {
            LoginActivity login = (LoginActivity) launch();
            Activity other = launch();
            EditText password = login.findViewById(R.id.password);
            // Even with an email keyboard configured, the password field keeps the password
            // variation.
            assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
            password.setText("wonderland");
            // Stopping the second screen keeps the typed password; only stopping the last open
            // sign-in screen clears it.
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(other);
            assertEquals("wonderland", password.getText().toString());
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(login);
            assertEquals("", password.getText().toString());
        } finally {
            System.clearProperty(ShadowStartupInitialScreen.FILE_PROPERTY);
        }
    }
}
