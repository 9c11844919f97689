package cz.dorvezo.filestorage;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's file storage while files kept by older versions in the legacy location (the app's
 * top external files directory) are moved into private storage. During the move, a file is found
 * in whichever place it is at that moment.
 */
public final class MigrationAwareFileStorageManager extends FileStorageManager {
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
}
