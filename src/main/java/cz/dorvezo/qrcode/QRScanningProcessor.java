package cz.dorvezo.qrcode;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import cz.dorvezo.ali.Log;

/**
 * Finds the QR codes in a picture and reports their texts. Decoding is done by the ZXing core
 * library, looked up at run time: without it on the class path nothing is found (see
 * {@link #isDecoderAvailable()}).
 */
public class QRScanningProcessor {

    private static final Log LOG = new Log(QRScanningProcessor.class);

    private static final String ZXING = "com.google.zxing.";

    /**
     * Told about the outcome of one scan.
     */
    public interface OnQrCodeResultListener {
        /** The texts of the codes found, at least one. */
        void onQrCodeSuccess(ArrayList<String> result);

        /** No code was found; the list is empty. */
        void onQrCodeFailure(ArrayList<String> result);

        /** Whether any code was detected, before success or failure is reported. */
        void onDetection(boolean detected);
    }

    private final OnQrCodeResultListener mListener;

    public QRScanningProcessor(OnQrCodeResultListener listener) {
        mListener = listener;
    }

    /**
     * True when the decoder library is present.
     */
    public static boolean isDecoderAvailable() {
        try {
            Class.forName(ZXING + "multi.qrcode.QRCodeMultiReader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Scans the picture and reports the result to the listener at once.
     */
    public void detectBarCodeFromBitmap(@Nullable Bitmap bitmap) {
        ArrayList<String> texts = bitmap == null ? new ArrayList<>() : decode(bitmap);
        mListener.onDetection(!texts.isEmpty());
        if (texts.isEmpty()) {
            mListener.onQrCodeFailure(texts);
        } else {
            mListener.onQrCodeSuccess(texts);
        }
    }

    /**
     * The texts of all QR codes in the picture; empty when there are none or no decoder.
     */
    static ArrayList<String> decode(Bitmap bitmap) {
        ArrayList<String> texts = new ArrayList<>();
        if (!isDecoderAvailable()) {
            LOG.warning("No QR decoder library");
            return texts;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Class<?> sourceClass = Class.forName(ZXING + "LuminanceSource");
            Object source = Class.forName(ZXING + "RGBLuminanceSource")
                    .getConstructor(int.class, int.class, int[].class).newInstance(width, height, pixels);
            Class<?> binarizerClass = Class.forName(ZXING + "Binarizer");
            Object binarizer = Class.forName(ZXING + "common.HybridBinarizer")
                    .getConstructor(sourceClass).newInstance(source);
            Class<?> binaryBitmapClass = Class.forName(ZXING + "BinaryBitmap");
            Constructor<?> binaryBitmapCtor = binaryBitmapClass.getConstructor(binarizerClass);
            Object binaryBitmap = binaryBitmapCtor.newInstance(binarizer);
            Object reader = Class.forName(ZXING + "multi.qrcode.QRCodeMultiReader").getConstructor().newInstance();
            Method decodeMultiple = reader.getClass().getMethod("decodeMultiple", binaryBitmapClass);
            Object results = decodeMultiple.invoke(reader, binaryBitmap);
            Method getText = Class.forName(ZXING + "Result").getMethod("getText");
            for (int i = 0; i < Array.getLength(results); i++) {
                texts.add((String) getText.invoke(Array.get(results, i)));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // NotFoundException: the picture holds no code.
            LOG.info("No QR code found: %s", e.getCause());
        } catch (ReflectiveOperationException e) {
            LOG.error("QR decoder failed: %s", e);
        }
        return texts;
    }
}
