/*
 * Maps a kind and a location to a directory, creating it on demand, and converts between files and
 * URIs for reading, writing and copying. Every path needs the application context from
 * AndroidUtil. Without it, getDirectory throws IllegalStateException, which getFile turns into
 * null, and the stream methods throw FileNotFoundException. toUri prefers a content URI of the
 * app's file provider. toFile maps those URIs, and file URIs, back to local files, so the app's
 * own files are opened directly instead of through the content resolver. The save overloads copy a
 * stream or a URI's content into a file of a kind's directory or into a given stream.
 */
package cz.dorvezo.libsoftphone.filestorage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's {@link FileStorage}. Private files live under the app's files directory, shared ones
 * under its external media directories. Files are handed out as content URIs of the app's
 * file provider (authority {@code <package>.sdk.files}), or as file URIs where that provider is
 * not declared.
 */
public class FileStorageManager implements FileStorage {
    private static final Log LOG = new Log(FileStorageManager.class);

    /** Suffix of the file provider authority after the package name. */
    public static final String AUTHORITY_SUFFIX = ".sdk.files";

    /**
     * Created when the class loads; getInstance always returns this object.
     */
    private static final FileStorageManager INSTANCE = new FileStorageManager();

    protected FileStorageManager() {
    }

    @NonNull
    public static FileStorageManager getInstance() {
        return INSTANCE;
    }

    // region Directories

    /**
     * The absolute path of the directory for the kind and location, created if missing.
     */
    @NonNull
    public String getStorageDirectory(int kind, @NonNull MediaType mediaType, int location) {
        // Goes through getDirectory, so a missing context or missing shared storage throws here
        // instead of giving null.
        return getDirectory(kind, mediaType, location).getAbsolutePath();
    }

    @Nullable
    @Override
    public File getFile(@NonNull String name, int kind, int location) {
        try {
            // MediaType.OTHER gives no media folder. For example, getFile("a.jpg",
            // KIND_ATTACHMENTS, LOCATION_SHARED) resolves to <external files
            // root>/attachments/a.jpg.
            return new File(getDirectory(kind, MediaType.OTHER, location), name);
        } catch (IllegalStateException e) {
            // Only getDirectory's IllegalStateException becomes null; the file itself is neither
            // created nor checked.
            LOG.warning("No storage for %s: %s", name, e.getMessage());
            return null;
        }
    }

    @NonNull
    protected File getDirectory(int kind, @NonNull MediaType mediaType, int location) {
        if (AndroidUtil.getContext() == null) {
            throw new IllegalStateException("No context");
        }
        Context context = AndroidUtil.getContext();
        File root;
        if (location == LOCATION_SHARED) {
            // The shared root depends on the kind and media type. For example, KIND_RINGTONES
            // gives the external Ringtones folder, and the kind directory below it makes
            // .../Ringtones/ringtones.
            root = context.getExternalFilesDir(getSharedType(kind, mediaType));
            // getExternalFilesDir gives null when shared storage is not available.
            if (root == null) {
                throw new IllegalStateException("Shared storage is not available");
            }
        } else if (location == LOCATION_PRIVATE) {
            root = context.getFilesDir();
        } else {
            throw new IllegalStateException("Unknown storage location " + location);
        }
        File directory = new File(root, getKindDirectoryName(kind));
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists. A plain file with that name makes both checks fail and throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create " + directory);
        }
        return directory;
    }

    @NonNull
    private static String getKindDirectoryName(int kind) {
        switch (kind) {
            case KIND_DATA:
                return "data";
            case KIND_RINGTONES:
                return "ringtones";
            case KIND_NOTIFICATION_TONES:
                return "notifications";
            case KIND_RECORDINGS:
                return "recordings";
            case KIND_ATTACHMENTS:
                return "attachments";
            case KIND_BACKUP:
                return "backup";
            default:
                // Unknown kinds still get a directory of their own; kind 9 gives "kind9".
                return "kind" + kind;
        }
    }

    @Nullable
    private static String getSharedType(int kind, MediaType mediaType) {
        // The kind wins over the media type, so a recording is put under Music even when an image
        // type is passed.
        switch (kind) {
            case KIND_RINGTONES:
                return Environment.DIRECTORY_RINGTONES;
            case KIND_NOTIFICATION_TONES:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case KIND_RECORDINGS:
                return Environment.DIRECTORY_MUSIC;
            default:
                break;
        }
        switch (mediaType) {
            case IMAGE:
                return Environment.DIRECTORY_PICTURES;
            case VIDEO:
                return Environment.DIRECTORY_MOVIES;
            case AUDIO:
                return Environment.DIRECTORY_MUSIC;
            default:
                // Null makes getExternalFilesDir return the root of the app's external files
                // directory.
                return null;
        }
    }

    // endregion

    // region URIs

    @Nullable
    @Override
    public Uri getUri(@Nullable File file) {
        // Unlike createUri, this needs the file to exist already.
        if (file == null || !file.exists()) {
            return null;
        }
        return toUri(file);
    }

    @NonNull
    @Override
    public Uri createUri(@NonNull File file) {
        File parent = file.getParentFile();
        // A failed mkdirs is only logged. The URI is still returned, and the later write to it is
        // what fails.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LOG.warning("Cannot create %s", parent);
        }
        return toUri(file);
    }

    @NonNull
    private Uri toUri(@NonNull File file) {
        // Without a context, no content URI can be made, so a file URI is returned.
        if (AndroidUtil.getContext() != null) {
            Context context = AndroidUtil.getContext();
            try {
                return FileProvider.getUriForFile(context, getAuthority(context), file);
            } catch (RuntimeException e) {
                // No provider declared, or the file lies outside its paths.
                LOG.debug("No content URI for %s: %s", file, e.getMessage());
            }
        }
        // toFile maps this form back to the same file.
        return Uri.fromFile(file);
    }

    @NonNull
    private static String getAuthority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /**
     * The local file behind a file URI or one of the app's own content URIs, else null.
     */
    @Nullable
    protected File toFile(@NonNull Uri uri) {
        // File URIs map straight to their path, whatever directory it is in.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath() != null ? new File(uri.getPath()) : null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && AndroidUtil.getContext() != null
                && getAuthority(AndroidUtil.getContext()).equals(uri.getAuthority())) {
            // Paths are "<root name>/<path below the root>", see res/xml/sdk_file_paths.xml.
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            Context context = AndroidUtil.getContext();
            // One leading slash is stripped and the split is limited to two parts. For example,
            // "/shared/Ringtones/a.mp3" gives ["shared", "Ringtones/a.mp3"], which resolves to the
            // external files root plus "Ringtones/a.mp3".
            String[] parts = path.replaceFirst("^/", "").split("/", 2);
            // A bare root name such as "/private" has one part and gives null.
            if (parts.length < 2) {
                return null;
            }
            File root;
            switch (parts[0]) {
                case "private":
                    root = context.getFilesDir();
                    break;
                case "shared":
                    root = context.getExternalFilesDir(null);
                    break;
                case "root":
                    root = new File("/");
                    break;
                default:
                    // Unknown root names give null, so callers fall back to the content resolver.
                    return null;
            }
            // getExternalFilesDir may return null when shared storage is unavailable.
            return root != null ? new File(root, parts[1]) : null;
        }
        return null;
    }

    /**
     * True when the URI can be opened for reading now. Null gives false.
     */
    public boolean isUriAccessible(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        File file = toFile(uri);
        if (file != null) {
            // A local file must be a regular, readable file; a directory gives false.
            return file.isFile() && file.canRead();
        }
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            // Resource URIs are counted as readable without opening them.
            return true;
        }
        if (AndroidUtil.getContext() == null) {
            return false;
        }
        // The test is opening a read descriptor. Any exception, such as a missing file or a
        // refused permission, gives false, and try-with-resources closes the descriptor.
        try (ParcelFileDescriptor descriptor = AndroidUtil.getContext().getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor != null;
        } catch (Exception e) {
            return false;
        }
    }

    // endregion

    // region Streams

    @NonNull
    @Override
    public InputStream getInputStream(@NonNull Uri uri) throws FileNotFoundException {
        File file = toFile(uri);
        if (file != null) {
            // The app's own files are read directly. A missing file throws FileNotFoundException
            // here.
            return new FileInputStream(file);
        }
        // requireContext reports a missing context as FileNotFoundException, matching this
        // method's declared exception.
        InputStream input = requireContext().getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return input;
    }

    @NonNull
    public FileOutputStream getOutputStream(@NonNull Uri uri) throws FileNotFoundException {
        File file = toFile(uri);
        if (file != null) {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                // The mkdirs result is ignored; if it fails, the FileOutputStream below throws
                // FileNotFoundException.
                parent.mkdirs();
            }
            // Opens without append, so an existing file is truncated.
            return new FileOutputStream(file);
        }
        ParcelFileDescriptor descriptor = requireContext().getContentResolver().openFileDescriptor(uri, "w");
        if (descriptor == null) {
            throw new FileNotFoundException("Cannot write " + uri);
        }
        // Closing this stream also closes the descriptor; the caller owns it.
        return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
    }

    @Nullable
    @Override
    public File save(@Nullable InputStream input, @NonNull String name, int kind, int location) {
        if (input == null) {
            // A null stream gives null without logging, and there is nothing to close.
            return null;
        }
        File target = getFile(name, kind, location);
        // The input is closed by try-with-resources on every path, including the early null return
        // below.
        try (InputStream in = input) {
            if (target == null) {
                return null;
            }
            // Overwrites any existing file of that name.
            try (OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            return target;
        } catch (IOException e) {
            LOG.error("Failed to save %s: %s", name, e);
            // The partly written file is deleted, so a failed copy leaves no truncated file
            // behind.
            if (target != null) {
                target.delete();
            }
            return null;
        }
    }

    /**
     * Copies what the URI points to into the named file of the kind's directory; null when the
     * copy failed.
     */
    @Nullable
    public File save(@NonNull Uri source, @NonNull String name, int kind, int location) {
        try {
            // If the source cannot be opened, no stream exists; otherwise the stream overload
            // closes it.
            return save(getInputStream(source), name, kind, location);
        } catch (FileNotFoundException e) {
            LOG.error("Failed to open %s: %s", source, e);
            return null;
        }
    }

    /**
     * Copies what the URI points to into the stream; the stream stays open.
     */
    public void save(@NonNull Uri source, @NonNull OutputStream output) throws IOException {
        // Only the input is closed; the output is flushed but left open for the caller.
        try (InputStream in = getInputStream(source)) {
            copy(in, output);
        }
        output.flush();
    }

    // endregion

    /**
     * Deletes the file, or the directory with everything in it. Null is ignored.
     */
    public void delete(@Nullable File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file, so only directories recurse. Children are deleted
        // first because File.delete fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failure is only logged; the method never throws.
        if (!file.delete()) {
            LOG.warning("Cannot delete %s", file);
        }
    }

    /**
     * Deletes the named file of the kind's directory, if it exists.
     */
    public void delete(@NonNull String name, int kind, int location) {
        // When getFile gives null, delete(File) ignores it.
        delete(getFile(name, kind, location));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 16 KiB blocks until -1. read may fill less than the buffer, so only the count
        // read is written.
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static Context requireContext() throws FileNotFoundException {
        // Used only by the stream-opening methods, so a missing context shows up there as
        // FileNotFoundException.
        if (AndroidUtil.getContext() == null) {
            throw new FileNotFoundException("No context");
        }
        return AndroidUtil.getContext();
    }
}
