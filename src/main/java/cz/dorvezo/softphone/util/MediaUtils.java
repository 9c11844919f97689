/*
 * Static helpers for media files, with mimeForName as the shared core. It asks the platform
 * MimeTypeMap first, then a small fixed table, and otherwise returns "application/octet-stream".
 * The share intent combines that type with a uri from the app's file storage. downloadMediaFile
 * copies a file into the public Downloads folder, through MediaStore on Android 10 and newer and
 * directly on older versions. Temporary copies live in a cache subfolder that getTempDir creates
 * and deleteTempFiles empties.
 */
package cz.dorvezo.softphone.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Helpers for media files: mime types, sharing, saving to Downloads and temporary files.
 */
public final class MediaUtils {
    private static final Log LOG = new Log(MediaUtils.class);

    /** Name of the cache subfolder holding temporary media copies. */
    private static final String TEMP_DIR = "media_tmp";

    private MediaUtils() {
    }

    /** Mime type by the file's extension, "application/octet-stream" when unknown. */
    @NonNull
    public static String getMimeType(@Nullable File file) {
        return file == null ? "application/octet-stream" : mimeForName(file.getName());
    }

    /** Mime type of a uri: the resolver's answer for content uris, else by extension. */
    @NonNull
    public static String getMimeType(@Nullable Uri uri) {
        if (uri == null)
            return "application/octet-stream";
        // Content uris often carry no file extension, so the resolver is asked first; the last
        // path segment is used only when it returns no type.
        if ("content".equals(uri.getScheme())) {
            final String type = AndroidUtil.getContext().getContentResolver().getType(uri);
            if (type != null)
                return type;
        }
        final String path = uri.getLastPathSegment();
        return mimeForName(path == null ? "" : path);
    }

    private static String mimeForName(@NonNull String name) {
        // The extension follows the last dot and is lowercased: "Photo.JPG" gives "jpg" and maps
        // to "image/jpeg", while "a.tar.gz" uses "gz" and "file." yields an empty extension that
        // ends as octet-stream.
        final int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            final String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null)
                return type;
            // This table is reached only when MimeTypeMap has no entry for the extension.
            switch (ext) {
                case "jpg":
                case "jpeg":
                    return "image/jpeg";
                case "png":
                    return "image/png";
                case "gif":
                    return "image/gif";
                case "mp4":
                    return "video/mp4";
                case "mp3":
                    return "audio/mpeg";
                case "m4a":
                    return "audio/mp4";
                case "wav":
                    return "audio/wav";
                case "amr":
                    return "audio/amr";
                case "ogg":
                    return "audio/ogg";
                case "txt":
                    return "text/plain";
                case "pdf":
                    return "application/pdf";
            }
        }
        return "application/octet-stream";
    }

    /** A chooser to share the file with other apps. */
    @NonNull
    public static Intent getShareMediaIntent(@NonNull File file) {
        // The read-grant flag lets the receiving app open a content uri it has no permission of
        // its own for.
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType(getMimeType(file))
                .putExtra(Intent.EXTRA_STREAM, getShareUri(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with the system's default title.
        return Intent.createChooser(send, null);
    }

    private static Uri getShareUri(@NonNull File file) {
        // The app's file storage hands out uris other apps may read.
        final Uri uri = FileStorageManager.getInstance().getUri(file);
        // Falls back to a plain file uri when the file storage returns none for the file.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /** Copies the file to the public Downloads folder. */
    public static boolean downloadMediaFile(@NonNull File file) {
        final Context context = AndroidUtil.getContext();
        try {
            // On Android 10 and newer, a Downloads row is inserted with a relative path and the
            // bytes go through the resolver's stream; a null row or a null stream returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                final Uri target = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (target == null)
                    return false;
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = context.getContentResolver().openOutputStream(target)) {
                    if (out == null)
                        return false;
                    copy(in, out);
                }
            } else {
                // On older versions, the file is written straight into the public Downloads
                // folder, which is created if needed; a file of the same name there is
                // overwritten.
                final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.isDirectory() && !dir.mkdirs())
                    return false;
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(new File(dir, file.getName()))) {
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            LOG.error("Download of %s failed: %s", file, e);
            return false;
        }
    }

    /** The folder for temporary media copies. */
    @NonNull
    public static File getTempDir() {
        final File dir = new File(AndroidUtil.getContext().getCacheDir(), TEMP_DIR);
        // A failure to create the folder only logs a warning, so the returned folder may not
        // exist.
        if (!dir.isDirectory() && !dir.mkdirs())
            LOG.warning("Could not create %s", dir);
        return dir;
    }

    /** Deletes the temporary media copies. */
    public static void deleteTempFiles() {
        final File[] files = getTempDir().listFiles();
        // listFiles returns null when the folder is missing or cannot be listed.
        if (files == null)
            return;
        for (File f : files) {
            // File.delete fails on a non-empty subfolder, which is then logged and kept.
            if (!f.delete())
                LOG.warning("Could not delete %s", f);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The data is copied in 8 KB chunks until read returns -1 at the end of the stream.
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }
}
