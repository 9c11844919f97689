package cz.dorvezo.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.oem.OEMPermission;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The runtime permissions the application asks for, grouped by feature, and the snackbar shown
 * when one is missing.
 */
public final class Permissions {
    private static final Log LOG = new Log(Permissions.class);

    /** Posting notifications (a runtime permission from Android 13). */
    public static final Permission NOTIFICATION = Permission.fromStrings(Manifest.permission.POST_NOTIFICATIONS);
    /** The camera (video calls, QR codes). */
    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);
    /** Reading the address book. */
    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS);
    /** Precise location; the approximate one comes with it. */
    public static final Permission LOCATION = Permission.fromStrings(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    /** The microphone (calls, recordings). */
    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);
    /** Phone state, cellular calls and, from Android 11, the device's own number. */
    public static final Permission PHONE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? Permission.fromStrings(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_NUMBERS)
            : Permission.fromStrings(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    /** Shared storage (ringtones, shared files): audio files from Android 13, all files before. */
    public static final Permission STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Permission.fromStrings(Manifest.permission.READ_MEDIA_AUDIO)
            : Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE);
    /** Bluetooth headsets (a runtime permission from Android 12; nothing to ask before). */
    public static final Permission BLUETOOTH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Permission.fromStrings(Manifest.permission.BLUETOOTH_CONNECT)
            : Permission.fromStrings();

    private Permissions() {
    }

    /**
     * True when the permission is still missing, so the snackbar offering it makes sense.
     */
    public static boolean shouldShowPermissionDeniedSnack(@NonNull String permission) {
        return !Permission.check(permission);
    }

    /**
     * The text telling why the permission is needed.
     */
    @StringRes
    static int getMessageFor(@NonNull Permission permission) {
        if (permission.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            return R.string.ali_permission_denied_notification;
        } else if (permission.contains(Manifest.permission.CAMERA)) {
            return R.string.ali_permission_denied_camera;
        } else if (permission.contains(Manifest.permission.READ_CONTACTS)) {
            return R.string.ali_permission_denied_contact;
        } else if (permission.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || permission.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return R.string.ali_permission_denied_location;
        } else if (permission.contains(Manifest.permission.RECORD_AUDIO)) {
            return R.string.ali_permission_denied_microphone;
        } else if (permission.contains(Manifest.permission.READ_PHONE_STATE)
                || permission.contains(Manifest.permission.CALL_PHONE)) {
            return R.string.ali_permission_denied_phone;
        } else if (permission.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                || permission.contains(Manifest.permission.READ_MEDIA_AUDIO)) {
            return R.string.ali_permission_denied_storage;
        } else if (permission.contains(Manifest.permission.BLUETOOTH_CONNECT)) {
            return R.string.ali_permission_denied_bluetooth;
        }
        return R.string.ali_permission_denied_generic;
    }

    /**
     * Builds the indefinite snackbar that tells the user a permission is missing and offers to
     * grant it.
     */
    public static final class PermissionDeniedSnackBarBuilder {
        private final Context mContext;
        private final View mView;
        private CharSequence mMessage;
        private CharSequence mActionText;
        private Runnable mAction;
        private final List<BaseTransientBottomBar.BaseCallback<Snackbar>> mCallbacks = new ArrayList<>();

        /**
         * @param context Context for texts.
         * @param view    A view of the screen the snackbar is shown on.
         */
        public PermissionDeniedSnackBarBuilder(@NonNull Context context, @NonNull View view) {
            mContext = context;
            mView = view;
        }

        public PermissionDeniedSnackBarBuilder withMessage(@StringRes int message) {
            mMessage = mContext.getText(message);
            return this;
        }

        public PermissionDeniedSnackBarBuilder withMessage(@Nullable CharSequence message) {
            mMessage = message;
            return this;
        }

        /**
         * The action button with its text and what it does.
         */
        public PermissionDeniedSnackBarBuilder withAction(@Nullable String text, @Nullable Runnable action) {
            mActionText = text;
            mAction = action;
            return this;
        }

        /**
         * The text telling why the permission is needed.
         */
        public PermissionDeniedSnackBarBuilder withMessageForPermission(@NonNull Permission permission) {
            return withMessage(getMessageFor(permission));
        }

        /**
         * An action opening the application's system settings, where permissions can be granted.
         */
        public PermissionDeniedSnackBarBuilder withOpenSettingsAction() {
            return withAction(mContext.getString(R.string.ali_permission_action_settings), Util::showAppSettings);
        }

        /**
         * The text for the permission and an action that asks for it again, or opens the
         * settings when the system no longer asks.
         */
        public PermissionDeniedSnackBarBuilder withMessageAndActionForPermission(
                @NonNull Permission permission, @Nullable OnPermissionResult callback) {
            withMessageForPermission(permission);
            if (permission.checkCurrentStatus().isDeniedPermanently()) {
                return withOpenSettingsAction();
            }
            return withAction(mContext.getString(R.string.ali_permission_action_grant),
                    () -> permission.request(callback));
        }

        /**
         * The text for a vendor permission and an action opening the vendor's settings screen
         * (the application's settings when there is none).
         */
        public PermissionDeniedSnackBarBuilder withMessageAndActionForPermission(@NonNull OEMPermission permission) {
            withMessage(mContext.getString(R.string.ali_permission_denied_oem, ApplicationUtil.getApplicationName()));
            return withAction(mContext.getString(R.string.ali_permission_action_settings), () -> {
                final Optional<Intent> intent = permission.getSettingsIntent(mContext);
                if (!intent.isPresent()) {
                    Util.showAppSettings();
                    return;
                }
                try {
                    final Intent i = intent.get();
                    if (!(mContext instanceof android.app.Activity)) {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    mContext.startActivity(i);
                } catch (RuntimeException e) {
                    LOG.warning("Can't open settings of %s: %s", permission, e);
                    Util.showAppSettings();
                }
            });
        }

        /**
         * A callback told when the snackbar is shown and dismissed; null is ignored.
         */
        public PermissionDeniedSnackBarBuilder withCallback(@Nullable BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
            if (callback != null) {
                mCallbacks.add(callback);
            }
            return this;
        }

        /**
         * The snackbar, not shown yet.
         */
        @NonNull
        public Snackbar build() {
            final CharSequence message = mMessage != null ? mMessage
                    : mContext.getText(R.string.ali_permission_denied_generic);
            final Snackbar snackbar = Snackbar.make(mView, message, Snackbar.LENGTH_INDEFINITE);
            if (mActionText != null && mAction != null) {
                final Runnable action = mAction;
                snackbar.setAction(mActionText, v -> action.run());
            }
            for (BaseTransientBottomBar.BaseCallback<Snackbar> callback : mCallbacks) {
                snackbar.addCallback(callback);
            }
            ViewUtil.applyFontToSnackbar(snackbar);
            return snackbar;
        }

        /**
         * The snackbar, shown.
         */
        @NonNull
        public Snackbar buildAndShow() {
            final Snackbar snackbar = build();
            snackbar.show();
            return snackbar;
        }
    }
}
