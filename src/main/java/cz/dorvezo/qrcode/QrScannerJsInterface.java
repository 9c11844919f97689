package cz.dorvezo.qrcode;

import android.webkit.JavascriptInterface;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import java.util.List;
import java.util.function.Consumer;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The page-side bridge ({@code softphoneJsInterface}) through which a web page asks the application
 * to scan a QR code. Create it while the activity is being created: it registers the scan launcher.
 */
public class QrScannerJsInterface {

    private final ActivityResultLauncher<Void> mLauncher;

    public QrScannerJsInterface(ComponentActivity activity, Consumer<List<String>> callback) {
        mLauncher = activity.registerForActivityResult(new QRCodeActivity.Contract(), callback::accept);
    }

    /**
     * Starts a scan; the texts found go to the callback (null when cancelled).
     */
    @JavascriptInterface
    public void scanQrCode() {
        AndroidUtil.handler.post(() -> mLauncher.launch(null));
    }
}
