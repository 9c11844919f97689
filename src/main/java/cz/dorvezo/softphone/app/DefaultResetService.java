/*
 * Resets in two persisted steps. requestReset commits a pending flag, wipes the engine data, then
 * clears the flag, so a process death between those steps leaves the flag set. On a later start
 * doResetIfNeeded sees the flag, wipes again and restarts through terminate. terminate either
 * relaunches an activity in a cleared task or exits and tears the engine down. mResetting reports
 * whether a wipe or restart is under way.
 */
package cz.dorvezo.softphone.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.util.ExitActivity;

/**
 * Resets the application: the engine drops its provisioning, accounts, settings and events, then
 * the application exits or starts again as the termination intent says. A reset that was requested
 * but not finished (the process died) is run again by {@link #doResetIfNeeded(Activity)}.
 */
public class DefaultResetService implements ResetService {
    private static final Log LOG = new Log(DefaultResetService.class);

    private static final String PREFS = "reset";
    private static final String KEY_PENDING = "resetPending";

    /**
     * Volatile so isResetting sees the latest value from any thread.
     */
    private volatile boolean mResetting;

    @Override
    public boolean isResetting() {
        return mResetting;
    }

    @Override
    public void requestReset() {
        LOG.info("Reset requested");
        mResetting = true;
        // commit writes synchronously, so the flag is stored before the wipe starts.
        prefs().edit().putBoolean(KEY_PENDING, true).commit();
        wipe();
    }

    private void wipe() {
        // The engine wipe is skipped when the SDK is not running, but the flag is still cleared.
        if (Instance.isInitialized())
            wipeEngineData();
        prefs().edit().putBoolean(KEY_PENDING, false).commit();
        mResetting = false;
        // Lets the home screen show its new-account dialog again after the wipe.
        HomeActivity.sNewAccountDialogShown = false;
        LOG.info("Engine data wiped");
    }

    @Override
    public boolean doResetIfNeeded(@NonNull Activity activity) {
        if (!prefs().getBoolean(KEY_PENDING, false))
            return false;
        LOG.info("Finishing an interrupted reset");
        mResetting = true;
        wipe();
        // Restart with a null intent makes terminate fall back to the package's launch intent.
        terminate(new TerminationIntent.Restart(null));
        activity.finish();
        return true;
    }

    @Override
    public void terminate(@NonNull TerminationIntent intent) {
        final Context context = AndroidUtil.getApplicationContext();
        if (intent instanceof TerminationIntent.Restart) {
            Intent start = ((TerminationIntent.Restart) intent).getIntent();
            if (start == null)
                start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            mResetting = false;
            if (start != null) {
                LOG.info("Restarting with %s", start);
                // NEW_TASK with CLEAR_TASK removes the old activities so the app starts in a fresh
                // task. The flags go on a copy, not on the caller's intent.
                context.startActivity(new Intent(start)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                // With no launch intent nothing can be restarted, so the app exits instead.
                ExitActivity.invoke();
            }
        } else {
            LOG.info("Exiting");
            ExitActivity.invoke();
            // Teardown runs only after ExitActivity was invoked and only while the SDK is running.
            if (Instance.isInitialized())
                Instance.teardown();
            mResetting = false;
        }
    }

    private static SharedPreferences prefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The engine drops its provisioning, accounts, settings and events. */
    @JNI
    private static native void wipeEngineData();
}
