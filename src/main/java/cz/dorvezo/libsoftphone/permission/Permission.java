package cz.dorvezo.libsoftphone.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One or more Android permission strings that are checked and requested together.
 */
public class Permission {
    private static final Log LOG = new Log(Permission.class);

    /**
     * Remembers which permissions the user denied for good in the last request, because that
     * cannot be read back without an activity.
     */
    private static final String PREFS_NAME = "cz.dorvezo.libsoftphone.permission";
    private static final String KEY_DENIED_PERMANENTLY = "deniedPermanently:";

    /**
     * The state of a permission.
     */
    public enum Status {
        Granted,
        /** Not granted; the system will still show its prompt. */
        Denied,
        /** Not granted and the system no longer prompts; only the app settings can grant it. */
        DeniedPermanently;

        public boolean isGranted() {
            return this == Granted;
        }

        public boolean isDeniedPermanently() {
            return this == DeniedPermanently;
        }
    }

    private final String[] mPermissionStrings;

    private Permission(String[] permissionStrings) {
        mPermissionStrings = permissionStrings;
    }

    /**
     * A permission made of the given strings, without duplicates, in the given order.
     */
    @NonNull
    public static Permission fromStrings(@NonNull String... permissions) {
        return new Permission(new LinkedHashSet<>(Arrays.asList(permissions)).toArray(new String[0]));
    }

    /**
     * One permission holding the strings of all the given ones. An empty collection gives an
     * empty permission, which counts as granted.
     */
    @NonNull
    public static Permission merge(@NonNull Collection<Permission> permissions) {
        Set<String> strings = new LinkedHashSet<>();
        for (Permission permission : permissions) {
            strings.addAll(Arrays.asList(permission.mPermissionStrings));
        }
        return new Permission(strings.toArray(new String[0]));
    }

    /**
     * Returns true if the application holds the permission. Notifications before Android 13 have
     * no runtime permission; there the user's notification switch decides.
     */
    public static boolean check(@NonNull String permissionName) {
        Context context = AndroidUtil.getContext();
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permissionName)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the activity should explain the permission before asking again.
     */
    public static boolean shouldShowPermissionRationale(@NonNull String permission, @NonNull Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    @NonNull
    public String[] getPermissionStrings() {
        return mPermissionStrings.clone();
    }

    public boolean contains(@Nullable String permission) {
        return Arrays.asList(mPermissionStrings).contains(permission);
    }

    /**
     * True when every permission string is held.
     */
    public boolean isGranted() {
        return Arrays.stream(mPermissionStrings).allMatch(Permission::check);
    }

    /**
     * Granted if every string is held; DeniedPermanently if any missing one was denied for good
     * in the last request; Denied otherwise.
     */
    @NonNull
    public Status checkCurrentStatus() {
        Status result = Status.Granted;
        for (String permission : mPermissionStrings) {
            Status status = statusOf(permission);
            if (status == Status.DeniedPermanently) {
                return status;
            }
            if (status == Status.Denied) {
                result = Status.Denied;
            }
        }
        return result;
    }

    /**
     * Asks the user for every string not held yet, through a transparent activity. The callback
     * (may be null) gets the status of every string. When all are held, it is called at once.
     */
    public void request(@Nullable OnPermissionResult callback) {
        if (isGranted()) {
            Map<String, Status> results = new LinkedHashMap<>();
            for (String permission : mPermissionStrings) {
                results.put(permission, Status.Granted);
            }
            if (callback != null) {
                callback.onPermission(AggregatePermissionResult.of(results));
            }
            return;
        }
        LOG.info("Requesting permissions %s", Arrays.toString(mPermissionStrings));
        PermissionRequestActivity.start(AndroidUtil.getContext(), mPermissionStrings, callback);
    }

    @NonNull
    static Status statusOf(@NonNull String permission) {
        if (check(permission)) {
            return Status.Granted;
        }
        return getPrefs().getBoolean(KEY_DENIED_PERMANENTLY + permission, false)
                ? Status.DeniedPermanently
                : Status.Denied;
    }

    /**
     * Stores the answer to a request: permanently denied strings are remembered, granted or
     * plainly denied ones forgotten.
     */
    static void remember(@NonNull Map<String, Status> results) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, Status> entry : results.entrySet()) {
            if (entry.getValue() == Status.DeniedPermanently) {
                editor.putBoolean(KEY_DENIED_PERMANENTLY + entry.getKey(), true);
            } else {
                editor.remove(KEY_DENIED_PERMANENTLY + entry.getKey());
            }
        }
        editor.apply();
    }

    private static SharedPreferences getPrefs() {
        return AndroidUtil.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && Arrays.equals(mPermissionStrings, ((Permission) o).mPermissionStrings);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mPermissionStrings);
    }

    @NonNull
    @Override
    public String toString() {
        return String.join(",", mPermissionStrings);
    }
}
