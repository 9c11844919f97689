/*
 * Shows the system permission prompt from a transparent activity and reports each string's status
 * to the callback waiting for that request. start() stores the callback in a static map under a
 * new request id and passes the id and the strings in the intent. onCreate reads them back and
 * asks once. onRequestPermissionsResult builds the statuses, stores them through
 * Permission.remember and delivers them. onDestroy delivers the current statuses if the activity
 * finishes without an answer. deliver removes the callback from the map, so a request is reported
 * at most once.
 */
package cz.dorvezo.libsoftphone.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transparent activity that shows the system permission prompt for {@link Permission#request}
 * and hands the answer to the waiting callback.
 */
public class PermissionRequestActivity extends Activity {
    private static final Log LOG = new Log(PermissionRequestActivity.class);

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_REQUEST_ID = "requestId";
    private static final String STATE_ASKED = "asked";

    private static final AtomicInteger sNextRequestId = new AtomicInteger(1);
    /** Callbacks waiting for an answer, by request id. A null callback is kept as a no-op. */
    private static final Map<Integer, OnPermissionResult> sCallbacks = new ConcurrentHashMap<>();

    private String[] mPermissions;
    private int mRequestId;
    private boolean mDelivered;

    static void start(@NonNull Context context, @NonNull String[] permissions, @Nullable OnPermissionResult callback) {
        int requestId = sNextRequestId.getAndIncrement();
        // The no-op keeps a key in the map, because onCreate finishes at once when the id has no
        // key.
        sCallbacks.put(requestId, callback != null ? callback : result -> { });
        Intent intent = new Intent(context, PermissionRequestActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity, such as the
        // application context.
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        mRequestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        // The map lives only in memory, so after the process restarts the id is unknown and there
        // is no callback to answer.
        if (mPermissions == null || mPermissions.length == 0 || !sCallbacks.containsKey(mRequestId)) {
            LOG.warning("Nothing to request");
            finish();
            return;
        }
        // After a configuration change the prompt is still up; asking again would show it twice.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_ASKED)) {
            // Only the low 16 bits are passed; for example, id 65537 gives code 1. That is
            // harmless, because the result handler ignores the code and uses mRequestId.
            requestPermissions(mPermissions, mRequestId & 0xffff);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this after recreation, so the prompt is not asked for a second time.
        outState.putBoolean(STATE_ASKED, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every requested string starts as Denied, so a string missing from the answer arrays is
        // still reported.
        Map<String, Permission.Status> results = new LinkedHashMap<>();
        for (String permission : mPermissions) {
            results.put(permission, Permission.Status.Denied);
        }
        // Bounded by both lengths, so arrays of different sizes cannot index past either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Permission.Status status;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                status = Permission.Status.Granted;
            } else if (!shouldShowRequestPermissionRationale(permissions[i])) {
                // Denied and no rationale: "don't ask again" was chosen or the policy forbids it.
                status = Permission.Status.DeniedPermanently;
            } else {
                status = Permission.Status.Denied;
            }
            results.put(permissions[i], status);
        }
        // A cancelled prompt gives empty arrays; the strings then keep their current status.
        for (Map.Entry<String, Permission.Status> entry : results.entrySet()) {
            // The live check wins over the prompt's answer, so any string held now is reported
            // Granted.
            if (Permission.check(entry.getKey())) {
                entry.setValue(Permission.Status.Granted);
            }
        }
        // Stored before delivery, so a callback that calls checkCurrentStatus already reads the
        // new answer; apply() updates the in-memory preferences at once.
        Permission.remember(results);
        deliver(results);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false on a configuration change, where the recreated activity still
        // delivers the answer.
        if (!mDelivered && isFinishing() && mPermissions != null) {
            // Closed without an answer: report the current state.
            Map<String, Permission.Status> results = new LinkedHashMap<>();
            for (String permission : mPermissions) {
                results.put(permission, Permission.statusOf(permission));
            }
            deliver(results);
        }
    }

    private void deliver(Map<String, Permission.Status> results) {
        // Set before the callback runs, so a finish() inside the callback cannot make onDestroy
        // deliver again.
        mDelivered = true;
        OnPermissionResult callback = sCallbacks.remove(mRequestId);
        if (callback != null) {
            LOG.debug("Permission result %s", results);
            callback.onPermission(AggregatePermissionResult.of(results));
        }
    }
}
