package cz.dorvezo.qrcode;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import cz.dorvezo.ali.Log;

/**
 * QR code helpers of the sign-in and web-registration screens.
 */
public final class QRCodeUtils {

    private static final Log LOG = new Log(QRCodeUtils.class);

    /** Name of the page-side function that receives a scanned text. */
    private static final String PAGE_CALLBACK = "softphone.onQrCodeScanned";

    private QRCodeUtils() {
    }

    /**
     * True when QR codes can be read (the decoder library is present).
     */
    public static boolean isQRScannerAvailable() {
        return QRScanningProcessor.isDecoderAvailable();
    }

    /**
     * Plays a short acknowledge (success) or error tone after a scan.
     */
    public static void playSound(boolean success) {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(success ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, 150);
        } catch (RuntimeException e) {
            LOG.warning("Cannot play scan tone: %s", e);
        }
    }

    /**
     * Hands a text scanned for a web page back to it: a web address is opened in the view, a link
     * that the view's client takes (a sign-in link) goes to it as a followed link does, any other
     * text goes to the page's scan callback (see {@link #injectSoftphoneScript}).
     */
    public static void handleUrl(WebView webView, String text) {
        if (webView == null || text == null) {
            return;
        }
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            webView.loadUrl(text);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && webView.getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(text); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return true; }
                    public String getMethod() { return "GET"; }
                    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
                })) {
            return;
        }
        webView.evaluateJavascript("if (window.softphone && " + PAGE_CALLBACK + ") { "
                + PAGE_CALLBACK + "(" + JSONObject.quote(text) + "); }", null);
    }

    /**
     * Defines {@code window.softphone} in the page: {@code softphone.scanQrCode()} asks the
     * application to scan, and the page may set {@code softphone.onQrCodeScanned(text)} to get the
     * result.
     */
    public static void injectSoftphoneScript(WebView webView) {
        webView.evaluateJavascript("(function() {"
                + " if (window.softphone) return;"
                + " window.softphone = {"
                + "  scanQrCode: function() { softphoneJsInterface.scanQrCode(); },"
                + "  onQrCodeScanned: null"
                + " };"
                + "})();", null);
    }
}
