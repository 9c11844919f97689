/*
 * Hosts a web-based sign-up page in a WebView and turns the cloud account it yields into a
 * provisioning download. The account comes from a routed intent at launch or later, or from a
 * non-http link the page opens that resolves to the app's own LoginAlias activity; either way it
 * is stored and downloadProvisioning starts. The getter overrides then feed that stored account's
 * username, password, cloud id, theme id and portal type back to the base login flow. A nested
 * WebViewClient drives page state: a load-error flag is cleared when a page starts, set by
 * handlePageError, and read when the page finishes to decide whether the view is shown or hidden.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.InitialDownloader;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.qrcode.QRCodeUtils;
import cz.dorvezo.qrcode.QrScannerJsInterface;
import cz.dorvezo.softphone.app.DeeplinkServiceImpl;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.DorvezoWebView;

import java.io.File;
import java.util.List;

/**
 * The activity runs only once startup has reached the SDKReady state.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class WebRegistrationActivity extends LoginActivityBase {

    public static final String ERROR_CUSTOM_MESSAGE = "%errorMessage%";

    public static final String LOCAL_ERROR_FILENAME = "login_registration_web_error";

    private static final Log LOG = new Log(WebRegistrationActivity.class);

    public static final File PATH_ERROR_LOCAL = new File("html");

    public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};

    private CloudAccount mCloudAccount;
    private DorvezoWebView mWebView;
    private WebViewClient mWebViewClient;
    /**
     * Cleared by onPageStarted and set by handlePageError, so it describes only the page currently
     * loading.
     */
    private boolean mErrorOnWebPage = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a WebView, a dialog that cannot be cancelled is shown and its OK button finishes
        // the activity; initControls never runs, so mWebView stays null.
        if (Util.isWebViewAvailable(this)) {
            setContentView(R.layout.web_registration);
            mWebViewClient = new WebViewClient();
            initControls();
            // handleIntent runs after initControls, so a routed account is processed only once the
            // web view exists and its first page load has been requested.
            handleIntent(getIntent()); // a fresh launch carries its routed account too
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.missing_webview_msg);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> finish());
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A routed cloud-account intent is consumed here; any other intent goes to the base class.
        if (!handleIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    protected boolean handleIntent(final Intent intent) {
        if (DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT.equals(intent.getAction())) {
            // processCloudAccount always returns true, so a routed intent always counts as
            // handled, even when the extra is missing.
            return processCloudAccount(intent.getParcelableExtra(DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT));
        }
        return false;
    }

    private void initControls() {
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mProgressBar = findViewById(R.id.progress_bar);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setVisibility(View.GONE);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.setWebChromeClient(getWebChromeClientForWebView());
        // Pages can reach the QR scanner as softphoneJsInterface; scan results come back through
        // onQrCodeResult.
        mWebView.addJavascriptInterface(
                new QrScannerJsInterface(this, this::onQrCodeResult),
                "softphoneJsInterface");
        mWebView.getSettings().setDisplayZoomControls(false);
        // A configured user agent replaces the default; otherwise "wv" is removed from the default
        // string, so a default ending in "; wv)" becomes "; )".
        if (!TextUtils.isEmpty(mInitialScreen.webRegistrationUserAgent)) {
            mWebView.getSettings().setUserAgentString(mInitialScreen.webRegistrationUserAgent);
        } else {
            final String userAgent = mWebView.getSettings().getUserAgentString();
            mWebView.getSettings().setUserAgentString(userAgent.replace("wv", ""));
        }
        // With LOAD_NO_CACHE set here, the cache-miss rule in shouldIgnorePageError, which needs
        // LOAD_DEFAULT, does not apply.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.loadUrl(mInitialScreen.webRegistrationUrl);
    }

    @Override
    protected String getUsername() {
        // Each account getter returns "" both when no account has been received and when the
        // account field is null.
        return mCloudAccount == null ? "" : CollectionUtil.coalesce(mCloudAccount.getUsername(), "");
    }

    @Override
    protected String getPassword() {
        return mCloudAccount == null ? "" : CollectionUtil.coalesce(mCloudAccount.getPassword(), "");
    }

    @Override
    protected String getCloudId() {
        return mCloudAccount == null ? "" : CollectionUtil.coalesce(mCloudAccount.getFullCloudId(), "");
    }

    @Override
    protected String getThemeCloudId() {
        if (mCloudAccount == null) {
            return "";
        }
        String themeCloudHost;
        // The first supported cloud id is used only when the account's cloud id is special input,
        // no hardcoded id is set and the supported list is not empty; in every other case the
        // hardcoded id is used.
        if (isSpecialInput(mCloudAccount.getCloudId()) && TextUtils.isEmpty(mHardcodedCloudId) && mInitialScreen.supportedCloudIds.length != 0) {
            themeCloudHost = mInitialScreen.supportedCloudIds[0];
        } else {
            themeCloudHost = mInitialScreen.hardcodedCloudId;
        }
        return CollectionUtil.coalesce(mCloudAccount.getFullCloudId(themeCloudHost), "");
    }

    @Override
    protected int getWebPortalType() {
        // A portal type known to the base class wins; the account's portal-type string is used
        // only when the base returns WEB_PORTAL_UNKNOWN.
        int webPortalType = super.getWebPortalType();
        if (webPortalType != InitialDownloader.WEB_PORTAL_UNKNOWN) {
            return webPortalType;
        } else if (mCloudAccount == null) {
            return InitialDownloader.WEB_PORTAL_UNKNOWN;
        } else {
            final String portalType = mCloudAccount.getPortalType();
            if (portalType == null) {
                return InitialDownloader.WEB_PORTAL_UNKNOWN;
            } else {
                return InitialScreen.getWebPortalTypeFromString(portalType);
            }
        }
    }

    private void onQrCodeResult(List<String> results) {
        if (results != null && !results.isEmpty()) {
            // Only the first scanned result is passed on; a null or empty list does nothing.
            QRCodeUtils.handleUrl(mWebView, results.stream().findFirst().get());
        }
    }

    private boolean processUrlString(final String urlString) {
        return processCloudAccount(CloudAccount.parse(urlString));
    }

    private boolean processCloudAccount(final CloudAccount cloudAccount) {
        // A later account replaces an earlier one, and each call starts a new provisioning
        // download.
        mCloudAccount = cloudAccount;
        downloadProvisioning();
        return true;
    }

    private void handlePageError(int code, String message, String url) {
        if (shouldIgnorePageError(message)) {
            LOG.warning("Ignoring error \"%s\" while loading %s", message, url);
            return;
        }

        // if specific error message provided, use that otherwise use generic message
        final String errorMessage;
        // A host-lookup failure gets the fixed registration error text; every other code shows the
        // WebView's own description inside the generic message.
        if (code == WebViewClient.ERROR_HOST_LOOKUP) {
            errorMessage = getString(R.string.login_registration_error_message);
        } else {
            errorMessage = getString(R.string.login_registration_other_error_message, message);
        }
        final AlertDialog dialog = createAlertDialog(url, errorMessage);
        ViewUtil.setDialogShowListener(dialog);
        // The dialog is built in every case but shown only while the activity is not finishing;
        // the error flag is set either way, so onPageFinished still hides the view.
        if (!isFinishing()) {
            dialog.show();
        }
        mErrorOnWebPage = true;
    }

    private AlertDialog createAlertDialog(final String url, String errorMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.initial_screen_retry, (dialog, which) -> {
            // Retry reloads the page that failed, or the registration start page when no URL was
            // reported, and shows the progress bar again.
            if (!TextUtils.isEmpty(url)) {
                mWebView.loadUrl(url);
            } else {
                mWebView.loadUrl(mInitialScreen.webRegistrationUrl);
            }
            mProgressBar.setVisibility(View.VISIBLE);
        });
        builder.setCancelable(false);
        return builder.create();
    }

    private boolean shouldIgnorePageError(final String message) {
        // Null or empty messages are never ignored, so they always reach the error dialog.
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        // a cache miss reported while the webview uses the default cache mode is ignored
        if (message.equals("net::ERR_CACHE_MISS") && mWebView != null
                && mWebView.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT) {
            return true;
        }

        return false;
    }

    @Override
    protected void startNextActivity() {
        // The web session is destroyed before the base class moves to the next screen.
        DorvezoWebView.destroySession();

        super.startNextActivity();
    }

    class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new load starts clean, so an error from an earlier page does not hide this one.
            mErrorOnWebPage = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            // non-http(s) URLs are handled here
            if (!url.startsWith("http") && !url.startsWith("https")) {
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Util.openUrl(view.getContext(), url);
                    return true;
                } else if (url.startsWith("intent://")) {
                    // Intent links are always consumed: only Play Store links are opened, and only
                    // when allowedIntentUriInBrowserTab is set; all others are logged.
                    if (url.startsWith("intent://play.google.com/store") && mInitialScreen.allowedIntentUriInBrowserTab) {
                        Util.handleIntentUrl(view.getContext(), url);
                    } else {
                        LOG.error("Unsupported intent url: %s", url);
                    }
                    return true;
                }

                // if the URL can be handled by us directly, process it ourselves
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Restricting the intent to this package means only the app's own activities are
                // matched; a LoginAlias match is parsed into a CloudAccount instead of being
                // loaded in the page.
                intent.setPackage(getPackageName());
                final ActivityInfo matchedActivity = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
                if (matchedActivity != null && matchedActivity.name.equals("cz.dorvezo.cloudsoftphone.LoginAlias")) {
                    return processUrlString(url);
                }
            } else {
                view.loadUrl(url);
                return true; // loaded here, so the web view does not load it again
            }

            // Non-http URLs that match no rule above fall through to the default handling.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Both branches wait 100 ms before changing visibility; with no error the progress bar
            // stays visible while a provisioning download is running.
            if (mErrorOnWebPage) {
                // hide progress and webview after a little delay when there is an error on web page
                AndroidUtil.handler.postDelayed(() -> {
                    hideProgressbar();
                    mWebView.setVisibility(View.GONE);
                }, 100);
            } else {
                // display webview after a little delay
                AndroidUtil.handler.postDelayed(() -> {
                    if (!mDownloading) {
                        hideProgressbar();
                    }
                    mWebView.setVisibility(View.VISIBLE);
                }, 100);
            }

            // The script is injected after every finished page, including pages that failed.
            QRCodeUtils.injectSoftphoneScript(view);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            String errorMessage = "";
            // Each known certificate problem maps to its own text; SSL_INVALID and unknown codes
            // leave the detail empty, so only the generic wrapper is shown.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    errorMessage = getString(R.string.error_certificate_is_not_yet_valid);
                    break;
                case SslError.SSL_EXPIRED:
                case SslError.SSL_DATE_INVALID:
                    errorMessage = getString(R.string.error_certificate_is_expired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorMessage = getString(R.string.error_certificate_hostname_mismatch);
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorMessage = getString(R.string.error_certificate_is_not_trusted);
                    break;
                case SslError.SSL_INVALID:
                // SslError has no SSL_UNKNOWN; unknown codes take the default branch.
                default:
                    break;
            }
            errorMessage = getString(R.string.login_registration_other_error_message, errorMessage);
            final AlertDialog dialog = new AlertDialog.Builder(WebRegistrationActivity.this)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ignore, (dialog1, which) -> handler.cancel())
                    .setNegativeButton(android.R.string.cancel, (dialog1, which) -> finish())
                    .setCancelable(false)
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            if (!isFinishing()) {
                dialog.show();
            }
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures raise the dialog; failed sub-resources such as images or
            // scripts are ignored.
            if (request.isForMainFrame()) {
                String url = request.getUrl() != null ? request.getUrl().toString() : null;
                handlePageError(error.getErrorCode(), error.getDescription().toString(), url);
            }
        }
    }
}
