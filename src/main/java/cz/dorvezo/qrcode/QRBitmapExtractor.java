package cz.dorvezo.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import cz.dorvezo.ali.Log;

/**
 * Reads a picture (a shared image, a picked file) that may hold a QR code, scaled down to a size
 * the decoder handles quickly.
 */
public class QRBitmapExtractor {

    private static final Log LOG = new Log(QRBitmapExtractor.class);

    /** Longest side of the picture handed to the decoder. */
    private static final int MAX_SIDE = 1600;

    private final Context mContext;
    private final Uri mUri;

    public QRBitmapExtractor(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    /**
     * The picture, or null when it cannot be read.
     */
    @Nullable
    public Bitmap getQRBitmap() {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            int side = Math.max(bounds.outWidth, bounds.outHeight);
            options.inSampleSize = 1;
            while (side / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            LOG.warning("Cannot read picture %s: %s", mUri, e);
            return null;
        }
    }
}
