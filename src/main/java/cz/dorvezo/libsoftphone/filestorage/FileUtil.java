package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * File name and type helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * "tone.mp3" gives "tone"; a name without a dot (or starting with its only dot) is returned
     * as it is.
     */
    @NonNull
    public static String getFileNameWithoutExtension(@NonNull String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension in lower case without the dot ("mp3"), or "" when there is none.
     */
    @NonNull
    public static String getFileExtension(@Nullable String name) {
        if (name == null) {
            return "";
        }
        int slash = name.lastIndexOf('/');
        String last = slash >= 0 ? name.substring(slash + 1) : name;
        int dot = last.lastIndexOf('.');
        return dot > 0 && dot < last.length() - 1 ? last.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The extension of the file the URI points to: taken from its name, else from its MIME type.
     */
    @NonNull
    public static String getFileExtension(@Nullable Uri uri) {
        if (uri == null) {
            return "";
        }
        String name = AndroidUtil.getContext() != null ? getFileNameFromUri(AndroidUtil.getContext(), uri) : null;
        String extension = getFileExtension(name != null ? name : uri.getLastPathSegment());
        if (!extension.isEmpty()) {
            return extension;
        }
        String fromType = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(uri));
        return fromType != null ? fromType : "";
    }

    /**
     * The MIME type for a file name, from its extension; null when unknown.
     */
    @Nullable
    public static String getMimeType(@Nullable String fileName) {
        String extension = getFileExtension(fileName);
        if (extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The MIME type of the URI: what its content provider says, else from its name; null when
     * unknown.
     */
    @Nullable
    public static String getMimeType(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && AndroidUtil.getContext() != null) {
            try {
                String type = AndroidUtil.getContext().getContentResolver().getType(uri);
                if (type != null) {
                    return type;
                }
            } catch (RuntimeException ignored) {
                // Fall back to the name.
            }
        }
        return getMimeType(uri.getLastPathSegment());
    }

    /**
     * The display name of what the URI points to (the provider's display name, else the last path
     * segment); null when there is none.
     */
    @Nullable
    public static String getFileNameFromUri(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    String name = cursor.getString(0);
                    if (name != null && !name.isEmpty()) {
                        return name;
                    }
                }
            } catch (RuntimeException ignored) {
                // Fall back to the path.
            }
        }
        String last = uri.getLastPathSegment();
        return last == null || last.isEmpty() ? null : last;
    }
}
