package cz.dorvezo.filestorage;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's file storage while files kept by older versions in the legacy location (the app's
 * top external files directory) are moved into private storage. During the move, a file is found
 * in whichever place it is at that moment.
 */
public final class MigrationAwareFileStorageManager extends FileStorageManager {
    private static final Log LOG = new Log(MigrationAwareFileStorageManager.class);
    private static final MigrationAwareFileStorageManager INSTANCE = new MigrationAwareFileStorageManager();

    /** Name of the directory, below the legacy root and the private root, that is moved. */
    public static final String MIGRATED_DIRECTORY = "files";

    private final AtomicBoolean mMigrationInProgress = new AtomicBoolean();

    private MigrationAwareFileStorageManager() {
    }

    @NonNull
    public static MigrationAwareFileStorageManager getInstance() {
        return INSTANCE;
    }

    /**
     * True while files are being moved; a file may then be briefly unavailable.
     */
    public boolean isMigrationInProgress() {
        return mMigrationInProgress.get();
    }

    /**
     * Starts moving legacy files on a background thread, unless nothing is there or a move is
     * already running.
     *
     * @return true when a move was started
     */
    public boolean startMigration() {
        final File legacy = getLegacyRoot();
        if (legacy == null || !legacy.isDirectory()) {
            return false;
        }
        if (!mMigrationInProgress.compareAndSet(false, true)) {
            return false;
        }
        final File target = getMigratedRoot();
        Thread thread = new Thread(() -> {
            try {
                LOG.info("Migrating %s to %s", legacy, target);
                move(legacy, target);
                LOG.info("Migration done");
            } catch (IOException e) {
                LOG.error("Migration failed: %s", e);
            } finally {
                mMigrationInProgress.set(false);
            }
        }, "file-migration");
        thread.start();
        return true;
    }

    /**
     * Also finds a legacy file that has been moved already (under its new place), and a file
     * asked for by its new place that has not been moved yet.
     */
    @Nullable
    @Override
    public Uri getUri(@Nullable File file) {
        Uri uri = super.getUri(file);
        if (uri != null || file == null) {
            return uri;
        }
        File counterpart = getCounterpart(file);
        return counterpart != null ? super.getUri(counterpart) : null;
    }

    @Nullable
    private File getCounterpart(@NonNull File file) {
        File legacy = getLegacyRoot();
        File migrated = getMigratedRoot();
        if (legacy == null || migrated == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        if (path.startsWith(legacy.getAbsolutePath() + File.separator)) {
            return new File(migrated, path.substring(legacy.getAbsolutePath().length() + 1));
        }
        if (path.startsWith(migrated.getAbsolutePath() + File.separator)) {
            return new File(legacy, path.substring(migrated.getAbsolutePath().length() + 1));
        }
        return null;
    }

    @Nullable
    private static File getLegacyRoot() {
        if (AndroidUtil.getContext() == null) {
            return null;
        }
        File external = AndroidUtil.getContext().getExternalFilesDir(null);
        return external != null ? new File(external, MIGRATED_DIRECTORY) : null;
    }

    @Nullable
    private static File getMigratedRoot() {
        if (AndroidUtil.getContext() == null) {
            return null;
        }
        Context context = AndroidUtil.getContext();
        return new File(context.getFilesDir(), MIGRATED_DIRECTORY);
    }

    private static void move(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("Cannot create " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    move(child, new File(to, child.getName()));
                }
            }
            from.delete();
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(from.toPath());
        }
    }
}
