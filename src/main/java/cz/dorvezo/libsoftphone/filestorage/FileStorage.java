package cz.dorvezo.libsoftphone.filestorage;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The app's file storage. Files are grouped by kind (one directory each) and kept either in the
 * app's private storage or in its shared media storage, where the system (e.g. the notification
 * sound picker or the media scanner) can reach them.
 */
public interface FileStorage {
    /** Shared media storage of the app. */
    int LOCATION_SHARED = 1;
    /** Private storage of the app. */
    int LOCATION_PRIVATE = 2;

    /** General data files (pictures of quick-dial items, portraits, ...). */
    int KIND_DATA = 1;
    /** Custom ringtones. */
    int KIND_RINGTONES = 2;
    /** Notification (message) tones. */
    int KIND_NOTIFICATION_TONES = 3;
    /** Call recordings. */
    int KIND_RECORDINGS = 4;
    /** Message attachments. */
    int KIND_ATTACHMENTS = 5;
    /** Backup copies kept while something is edited. */
    int KIND_BACKUP = 6;

    /**
     * The file of that name in the kind's directory (it need not exist), or null when the storage
     * is not available.
     */
    @Nullable
    File getFile(@NonNull String name, int kind, int location);

    /**
     * A URI other apps can be given for an existing file; null for null or a missing file.
     */
    @Nullable
    Uri getUri(@Nullable File file);

    /**
     * Like {@link #getUri(File)}, for a file that is about to be written. Its directory is created.
     */
    @NonNull
    Uri createUri(@NonNull File file);

    @NonNull
    InputStream getInputStream(@NonNull Uri uri) throws FileNotFoundException;

    /**
     * Copies the stream into the named file of the kind's directory and closes the stream.
     *
     * @return the written file, or null when the copy failed (or the stream was null)
     */
    @Nullable
    File save(@Nullable InputStream input, @NonNull String name, int kind, int location);
}
