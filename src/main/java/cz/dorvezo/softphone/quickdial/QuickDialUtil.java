/*
 * Static helpers for quick dial. They locate, create and delete photo files through
 * SoftphoneGuiContext's mapping from id to path and through FileStorageManager, give access to the
 * shared QuickDialStorage, and read and write the settings for edit mode and view mode. A photo is
 * addressed by a file id plus an extension, and images created here get a newly generated id with
 * the png extension.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QuickDialUtil {

    private static final Log LOG = new Log(QuickDialUtil.class);

    /**
     * Returns null when the id maps to no path or the file cannot be opened; a stream that is
     * returned must be closed by the caller.
     */
    public static FileInputStream getPhotoFileInputStream(Context context, QuickDialItem qdItem) {
        try {
            final File file = SoftphoneGuiContext.instance().pathFromId(qdItem.getFileId(), qdItem.getFileExt());
            if (file == null)
                return null;
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Nullable
    public static File getPhotoFile(QuickDialItem quickDialItem) {
        // An item with an empty file id has no photo, so pathFromId is not consulted at all.
        if (TextUtils.isEmpty(quickDialItem.getFileId()))
            return null;
        return SoftphoneGuiContext.instance()
            .pathFromId(
                quickDialItem.getFileId(),
                quickDialItem.getFileExt()
            );
    }

    public static QuickDialItem getQuickDialItem(String id) {
        return getStorage().getItem(id);
    }

    /**
     * Returns null when the source file name cannot be resolved or its MIME type does not map to
     * an image. Otherwise the content is copied to a new png-named location, and that URI is
     * returned.
     */
    public static Uri saveImage(Uri file) {
        final String fileName = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), file);
        if (fileName == null)
            return null;
        final String mimeType = FileUtil.getMimeType(fileName);
        final MediaType mediaType = MediaType.fromMimeType(mimeType);
        if (mediaType != MediaType.IMAGE) {
            // File is not an image, abort import.
            return null;
        }

        Uri uri = createImageUri();
        try (
            final FileOutputStream os = FileStorageManager.getInstance().getOutputStream(uri)
        ) {
            FileStorageManager.getInstance().save(file, os);
        } catch (IOException e) {
            LOG.error("Failed to save photo for uri %s : %s", uri, e);
        }
        return uri;
    }

    /**
     * Encodes the bitmap as PNG; PNG compression is lossless, so the quality value of 100 has no
     * effect on the output.
     */
    public static Uri saveImage(Bitmap bitmap) {
        Uri uri = createImageUri();
        try (OutputStream os = FileStorageManager.getInstance().getOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            LOG.error("Failed to save photo for uri %s : %s", uri, e);
        }
        return uri;
    }

    /**
     * Each call generates a fresh file id, so repeated saves never overwrite one another.
     */
    public static Uri createImageUri() {
        FileStorage fileStorage = FileStorageManager.getInstance();
        SoftphoneGuiContext softphoneGuiContext = SoftphoneGuiContext.instance();
        return fileStorage.createUri(
            softphoneGuiContext.pathFromId(softphoneGuiContext.generateFileId(), "png"));
    }

    /**
     * Resolves both the item's current photo path and its downloaded portrait path, and deletes
     * only the current one.
     */
    public static void clearImage(QuickDialItem qdItem) {
        File file = SoftphoneGuiContext.instance().pathFromId(qdItem.getFileId(), qdItem.getFileExt());
        File downloaded = SoftphoneGuiContext.instance().pathFromId(qdItem.getDownloadedPortrait(), qdItem.getDownloadedPortraitExt());
        // keep the photo if it is the downloaded portrait itself
        if (file != null && downloaded != null
            && file.getAbsolutePath().equals(downloaded.getAbsolutePath()))
            return;

        FileStorageManager.getInstance().delete(file);
    }

    public static Uri getDownloadedImage(QuickDialItem qdItem) {
        File file = SoftphoneGuiContext.instance().pathFromId(qdItem.getDownloadedPortrait(), qdItem.getDownloadedPortraitExt());
        return FileStorageManager.getInstance().getUri(file);
    }

    /**
     * Context.getDir creates this private directory if it does not exist yet.
     */
    public static File getDir() {
        return AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE);
    }

    public static void migrate() {
        QuickDialMigration.migrate(AndroidUtil.getContext());
    }

    /**
     * Removes the QuickDial.xml file from the app's files directory if it is present; the result
     * of the delete is not checked.
     */
    public static void reset() {
        File file = AndroidUtil.getContext().getFileStreamPath("QuickDial.xml");
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static int getIconSize(){
        // The dimension is returned in pixels, and the cast truncates any fractional part.
        return (int) AndroidUtil.getResources().getDimension(R.dimen.dimen_qd_icon);
    }

    public static QuickDialStorage getStorage() {
        return SoftphoneGuiContext.instance().getQuickDialStorage();
    }

    public static boolean showQuickDialEdit() {
        return QuickDialUtil.getQDEditMode().equals("editable");
    }

    /**
     * Normalizes the stored setting: "readOnly" and "editable" pass through unchanged, and any
     * other value, such as "locked", is treated as "editable".
     */
    public static String getQDEditMode(){
        final String mode = SoftphoneGuiContext.instance().quickdialEditMode.get();
        return switch (mode) {
            case "readOnly", "editable" -> mode;
            default -> "editable";
        };
    }

    /**
     * used to remember last used view mode (circle vs horizontal mode) of Quick dial page.
     *
     * @return 0 for circle, 1 for horizontal
     */
    public static int getLastUsedQDMode() {
        return SoftphoneGuiContext.instance().lastUsedQDMode.get();
    }

    /**
     * used to remember last used view mode (circle vs horizontal) of Quick dial page
     *
     * @param mode 0 for circle
     */
    public static void setLastUsedQDMode(int mode) {
        SoftphoneGuiContext.instance().lastUsedQDMode.set(mode);
    }

}
