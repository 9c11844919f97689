/*
 * Turns one of three request kinds into a picker or camera intent, and turns the activity result
 * into an insertion-ordered map from content URI to MIME type. A camera request creates a file
 * under the cache directory and remembers its URI in mPendingCameraUri. parseResult then returns
 * that URI instead of reading the result intent, so createIntent must run before parseResult on
 * the same instance. Document and gallery results are read from the intent's clip data and data
 * URI. Their MIME types come from the content resolver of the context saved in createIntent.
 */
package cz.dorvezo.softphone.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Asks the host's pickers for media to attach: a document, gallery items or a camera shot. The
 * result maps each chosen content URI to its MIME type (empty when nothing was chosen).
 */
public class MediaRequestContract extends ActivityResultContract<MediaRequestContract.Params, LinkedHashMap<Uri, String>> {

    private static final Log LOG = new Log(MediaRequestContract.class);

    /**
     * What to ask for.
     */
    public abstract static class Params {
        /**
         * The private constructor means only the nested classes can extend Params.
         */
        private Params() {
        }

        /**
         * A document of the MIME type (wildcards allowed), one or several.
         */
        public static final class Document extends Params {
            public final String mimeType;
            public final boolean multiple;

            public Document(@NonNull String mimeType, boolean multiple) {
                this.mimeType = mimeType;
                this.multiple = multiple;
            }
        }

        /**
         * Images or videos from the gallery.
         */
        public static final class Gallery extends Params {
            public final String mimeType;
            public final boolean multiple;

            public Gallery(@NonNull String mimeType, boolean cameraOnly, boolean flipCamera, boolean multiple, boolean preview) {
                this.mimeType = mimeType;
                this.multiple = multiple;
            }
        }

        /**
         * A photo taken with the camera.
         */
        public static final class Camera extends Params {
            public final boolean flipCamera;

            public Camera(boolean flipCamera, boolean multiple, boolean preview) {
                this.flipCamera = flipCamera;
            }
        }
    }

    /**
     * The application context, saved in createIntent, is used by mimeTypeOf for content resolver
     * lookups.
     */
    private Context mContext;
    private Uri mPendingCameraUri;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Params params) {
        mContext = context.getApplicationContext();
        // Cleared on every request, so a document or gallery result that follows a camera request
        // is not reported as a camera shot.
        mPendingCameraUri = null;
        if (params instanceof Params.Document) {
            Params.Document document = (Params.Document) params;
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(document.mimeType)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, document.multiple);
        }
        if (params instanceof Params.Gallery) {
            Params.Gallery gallery = (Params.Gallery) params;
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(gallery.mimeType)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, gallery.multiple);
        }
        // Any request that is not a Document or a Gallery is treated as a Camera request.
        Params.Camera camera = (Params.Camera) params;
        File dir = new File(context.getCacheDir(), "camera");
        // If the directory cannot be created, this only logs a warning and carries on building the
        // intent.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.warning("Cannot create %s", dir);
        }
        // The name carries the current time in milliseconds, for example photo_1700000000000.jpg.
        File target = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        mPendingCameraUri = FileStorageManager.getInstance().createUri(target);
        // The read and write grants let the camera app write the photo into the URI passed as the
        // output.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, mPendingCameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (camera.flipCamera) {
            // Asks for the front camera where the camera app honours it.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        return intent;
    }

    @NonNull
    @Override
    public LinkedHashMap<Uri, String> parseResult(int resultCode, @Nullable Intent intent) {
        LinkedHashMap<Uri, String> result = new LinkedHashMap<>();
        // A canceled or failed result gives an empty map.
        if (resultCode != Activity.RESULT_OK) {
            return result;
        }
        // For a camera request, the result intent is ignored and the type is fixed as image/jpeg.
        // The pending URI is cleared so a later parse cannot report it again.
        if (mPendingCameraUri != null) {
            result.put(mPendingCameraUri, "image/jpeg");
            mPendingCameraUri = null;
            return result;
        }
        if (intent == null) {
            return result;
        }
        // Multiple picks arrive as clip data and a single pick as the data URI. Both are read, and
        // a URI found in both is kept once in the map.
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    result.put(uri, mimeTypeOf(uri));
                }
            }
        }
        if (intent.getData() != null) {
            result.put(intent.getData(), mimeTypeOf(intent.getData()));
        }
        return result;
    }

    private String mimeTypeOf(Uri uri) {
        // The resolver's type is used first. The MediaUtils lookup on the URI is the fallback,
        // including when createIntent has not run on this instance.
        String type = mContext != null ? mContext.getContentResolver().getType(uri) : null;
        return type != null ? type : MediaUtils.getMimeType(uri);
    }
}
