package cz.dorvezo.softphone.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.tracking.TrackingService;

import java.util.Arrays;

/**
 * What the softphone screens report for tracking: here, how permission-denied snack bars are
 * shown and dismissed.
 */
public final class SoftphoneTrackingContract {
    public static final SoftphoneTrackingContract INSTANCE = new SoftphoneTrackingContract();

    private static final Log LOG = new Log(SoftphoneTrackingContract.class).scopedFor("TRACK");

    private SoftphoneTrackingContract() {
    }

    /** Snack bar callback that records the snack for a permission. */
    @NonNull
    public Snackbar.Callback permissionSnack(@Nullable TrackingService trackingService, @NonNull Permission permission) {
        return permissionSnack(trackingService, Arrays.toString(permission.getPermissionStrings()));
    }

    /** Snack bar callback that records the snack for a permission (by name). */
    @NonNull
    public Snackbar.Callback permissionSnack(@Nullable TrackingService trackingService, @NonNull String permission) {
        return new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                LOG.info("permission_snack_shown %s", permission);
            }

            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                LOG.info("permission_snack_dismissed %s action=%b", permission, event == DISMISS_EVENT_ACTION);
            }
        };
    }
}
