package cz.dorvezo.libsoftphone.internal;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.oem.OEMPermission;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * MIUI (Xiaomi) specifics: its own permissions, kept as app ops with vendor op codes, and the
 * screens where the user grants them.
 */
public final class XiaomiUtil {
    private static final Log LOG = new Log(XiaomiUtil.class);

    private static final String MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String SECURITY_CENTER = "com.miui.securitycenter";
    private static final String AUTOSTART_ACTIVITY = "com.miui.permcenter.autostart.AutoStartManagementActivity";
    private static final String PERMISSIONS_EDITOR_ACTION = "miui.intent.action.APP_PERM_EDITOR";

    private XiaomiUtil() {
    }

    /**
     * MIUI permissions, by their vendor app-op code.
     */
    public enum MIUIPermission implements OEMPermission {
        /** Starting in the background after boot or push, MIUI's "Autostart". */
        AUTO_START(10008),
        /** Showing activities while running in the background. */
        BACKGROUND_START_ACTIVITY(10021),
        /** Showing on the lock screen. */
        SHOW_WHEN_LOCKED(10020);

        private final int mOpCode;

        MIUIPermission(int opCode) {
            mOpCode = opCode;
        }

        /**
         * Empty off MIUI, or when the op cannot be read.
         */
        @NonNull
        @Override
        public Optional<Boolean> isGranted(@NonNull Context context) {
            if (!isMIUI()) {
                return Optional.empty();
            }
            try {
                AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
                Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                int mode = (Integer) checkOp.invoke(appOps, mOpCode, Process.myUid(), context.getPackageName());
                return Optional.of(mode == AppOpsManager.MODE_ALLOWED);
            } catch (Throwable t) {
                LOG.warning("Cannot read MIUI permission %s: %s", name(), t);
                return Optional.empty();
            }
        }

        @NonNull
        @Override
        public Optional<Intent> getSettingsIntent(@NonNull Context context) {
            if (this == AUTO_START) {
                return getIntentForAutostartMenu(context);
            }
            return getIntentForPermissionsEditor(context);
        }
    }

    /**
     * True when the system is MIUI (it sets its version name property).
     */
    public static boolean isMIUI() {
        return !SystemPropertiesUtil.getString(MIUI_VERSION_NAME, "").isEmpty();
    }

    /**
     * MIUI's autostart settings screen, if this device has one.
     */
    @NonNull
    public static Optional<Intent> getIntentForAutostartMenu(@NonNull Context context) {
        if (!isMIUI()) {
            return Optional.empty();
        }
        Intent intent = new Intent().setComponent(new ComponentName(SECURITY_CENTER, AUTOSTART_ACTIVITY));
        return resolvable(context, intent);
    }

    /**
     * MIUI's per-app permission editor for this app, if this device has one.
     */
    @NonNull
    public static Optional<Intent> getIntentForPermissionsEditor(@NonNull Context context) {
        if (!isMIUI()) {
            return Optional.empty();
        }
        Intent intent = new Intent(PERMISSIONS_EDITOR_ACTION)
                .putExtra("extra_pkgname", context.getPackageName());
        return resolvable(context, intent);
    }

    private static Optional<Intent> resolvable(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
                ? Optional.of(intent)
                : Optional.empty();
    }
}
