package cz.dorvezo.libsoftphone.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Reads app-op modes of this application without throwing.
 */
public final class AppOpsManagerUtil {
    private static final Log LOG = new Log(AppOpsManagerUtil.class);

    /**
     * The mode of an app op for this application, as {@link AppOpsManager} reports it.
     */
    public enum OpMode {
        Allowed,
        Ignored,
        Errored,
        Default,
        Foreground,
        /** The op is unknown to the system or could not be read. */
        Unknown;

        static OpMode fromMode(int mode) {
            switch (mode) {
                case AppOpsManager.MODE_ALLOWED:
                    return Allowed;
                case AppOpsManager.MODE_IGNORED:
                    return Ignored;
                case AppOpsManager.MODE_ERRORED:
                    return Errored;
                case AppOpsManager.MODE_DEFAULT:
                    return Default;
                case AppOpsManager.MODE_FOREGROUND:
                    return Foreground;
                default:
                    return Unknown;
            }
        }
    }

    private AppOpsManagerUtil() {
    }

    /**
     * Checks the op (one of the {@code AppOpsManager.OPSTR_*} names) for this process' uid and
     * package. Any failure gives {@link OpMode#Unknown}.
     */
    @NonNull
    public static OpMode checkOpNoThrow(@NonNull Context context, @NonNull String op) {
        try {
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            if (appOps == null) {
                return OpMode.Unknown;
            }
            int mode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = appOps.unsafeCheckOpNoThrow(op, Process.myUid(), context.getPackageName());
            } else {
                mode = appOps.checkOpNoThrow(op, Process.myUid(), context.getPackageName());
            }
            return OpMode.fromMode(mode);
        } catch (Throwable t) {
            LOG.warning("Failed to check app op %s: %s", op, t);
            return OpMode.Unknown;
        }
    }
}
