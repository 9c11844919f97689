package cz.dorvezo.softphone.quickdial;

import android.content.Context;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;

/**
 * Moves quick-dial data of older versions into the current storage: a {@code QuickDial.xml} kept
 * in the legacy "data" directory ({@link QuickDialUtil#getDir()}) becomes the storage file when
 * there is none yet. Runs while {@code migrateLegacyQuickdial} is set, and clears it after.
 */
public final class QuickDialMigration {

    private static final Log LOG = new Log(QuickDialMigration.class);

    private QuickDialMigration() {
    }

    public static void migrate(@NonNull Context context) {
        if (!Instance.isInitialized()) {
            return;
        }
        SoftphoneGuiContext ctx = SoftphoneGuiContext.instance();
        Boolean pending = ctx.migrateLegacyQuickdial.get();
        if (pending == null || !pending) {
            return;
        }
        File legacy = new File(context.getDir("data", Context.MODE_PRIVATE), QuickDialStorage.FILE_NAME);
        File current = QuickDialStorage.getFile(context);
        if (legacy.isFile() && !current.exists()) {
            if (legacy.renameTo(current)) {
                LOG.info("Migrated legacy quick dial from %s", legacy);
                QuickDialStorage storage = ctx.getQuickDialStorage();
                if (storage != null) {
                    storage.reload();
                    storage.onStorageChanged();
                }
            } else {
                LOG.error("Cannot move %s", legacy);
                return;
            }
        }
        ctx.migrateLegacyQuickdial.set(false);
    }
}
