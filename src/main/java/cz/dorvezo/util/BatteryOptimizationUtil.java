package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Asks the system to leave the application out of battery optimization, which would otherwise
 * delay incoming calls while the device sleeps.
 */
public final class BatteryOptimizationUtil {
    private static final Log LOG = new Log(BatteryOptimizationUtil.class);

    private static final String PREFS_NAME = "cz.dorvezo.util.BatteryOptimizationUtil";
    private static final String KEY_ASKED = "askedOnHomeScreen";

    private BatteryOptimizationUtil() {
    }

    /**
     * True when the application is still optimized.
     */
    public static boolean isOptimized() {
        final Context context = AndroidUtil.getApplicationContext();
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True when the home screen should ask the user once: the application is optimized and the
     * user was not asked from the home screen before. Asking is counted by
     * {@link #getIgnoreIntent()}.
     */
    public static boolean shouldShowDialogOnHomeScreen() {
        return isOptimized() && !getPrefs().getBoolean(KEY_ASKED, false);
    }

    /**
     * The system dialog that asks to leave this application out of battery optimization. Getting
     * it counts as having asked the user.
     */
    @SuppressLint("BatteryLife")
    @NonNull
    public static Intent getIgnoreIntent() {
        getPrefs().edit().putBoolean(KEY_ASKED, true).apply();
        final Context context = AndroidUtil.getApplicationContext();
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Asks the system to leave this application out of battery optimization.
     */
    public static void launchIgnoreFlow() {
        start(getIgnoreIntent());
    }

    /**
     * Opens the system list of battery optimization, where the user can optimize the application
     * again.
     */
    public static void launchResetFlow() {
        start(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    private static void start(Intent intent) {
        final Context context = AndroidUtil.getContext();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            LOG.error("Can't open battery optimization settings: %s", e);
        }
    }

    private static SharedPreferences getPrefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
