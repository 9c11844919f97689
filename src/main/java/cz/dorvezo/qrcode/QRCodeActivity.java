package cz.dorvezo.qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;

/**
 * Reads QR codes from a picture the user picks (a photo of the code or a screenshot) and returns
 * their texts. Start it through {@link Contract}.
 */
public class QRCodeActivity extends Activity {

    private static final Log LOG = new Log(QRCodeActivity.class);

    /** Result extra: the texts found, a string array list. */
    public static final String EXTRA_RESULTS = "cz.dorvezo.qrcode.RESULTS";

    private ActivityResultLauncher<String> mPicker;

    /**
     * Starts the scan; the result is the list of texts found, or null when cancelled.
     */
    public static class Contract extends ActivityResultContract<Void, List<String>> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Void input) {
            return new Intent(context, QRCodeActivity.class);
        }

        @Override
        public List<String> parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode != RESULT_OK || intent == null) {
                return null;
            }
            return intent.getStringArrayListExtra(EXTRA_RESULTS);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);
        if (savedInstanceState == null) {
            mPicker.launch("image/*");
        }
    }

    private void onPicked(@Nullable Uri uri) {
        if (uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap bitmap = new QRBitmapExtractor(this, uri).getQRBitmap();
        ArrayList<String> texts = bitmap == null ? new ArrayList<>() : QRScanningProcessor.decode(bitmap);
        LOG.info("Found %d QR codes", texts.size());
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULTS, texts));
        finish();
    }
}
