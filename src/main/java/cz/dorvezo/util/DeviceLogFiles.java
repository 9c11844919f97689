package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes device logs to files and hands them to other apps.
 * <p>
 * The files live in the "logs" folder of the cache directory and are offered through the
 * {@link FileProvider} of authority {@code <package>.ali.logs}.
 */
public final class DeviceLogFiles {
    private static final Log LOG = new Log(DeviceLogFiles.class);

    /** Longest log put in an intent as text when the file can't be attached. */
    private static final int MAX_TEXT_LENGTH = 100_000;

    private DeviceLogFiles() {
    }

    /**
     * The folder of written logs, created if missing.
     */
    @NonNull
    public static File getLogDir(@NonNull Context context) {
        final File dir = new File(context.getCacheDir(), "logs");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.warning("Can't create %s", dir);
        }
        return dir;
    }

    /**
     * Writes the text as UTF-8 to a file of the given name in the log folder (path parts of the
     * name are dropped).
     *
     * @return the file, or null when it can't be written.
     */
    @Nullable
    public static File write(@NonNull Context context, @NonNull String fileName, @NonNull String text) {
        final File file = new File(getLogDir(context), new File(fileName).getName());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            LOG.error("Failed to write %s: %s", file, e);
            return null;
        }
    }

    /**
     * The content address of a written log, or null when the file provider is not set up.
     */
    @Nullable
    public static Uri getContentUri(@NonNull Context context, @NonNull File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".ali.logs", file);
        } catch (RuntimeException e) {
            LOG.warning("Can't offer %s: %s", file, e);
            return null;
        }
    }

    /**
     * An ACTION_SEND intent carrying the log as an attachment, or as text when it can't be
     * attached.
     *
     * @param recipient E-mail address to prefill, or null.
     */
    @NonNull
    public static Intent createSendIntent(@NonNull Context context, @NonNull File file, @NonNull String text,
                                          @Nullable String recipient) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.ali_device_log_subject, ApplicationUtil.getApplicationName()));
        if (recipient != null && !recipient.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        final Uri uri = getContentUri(context, file);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text.length() > MAX_TEXT_LENGTH
                    ? text.substring(text.length() - MAX_TEXT_LENGTH) : text);
        }
        return intent;
    }

    /**
     * Lets the user pick the app that gets the intent.
     *
     * @return true when the chooser was opened.
     */
    public static boolean startChooser(@NonNull Activity activity, @NonNull Intent intent) {
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.ali_device_log_share)));
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.error("No app to share the log with: %s", e);
            return false;
        }
    }
}
