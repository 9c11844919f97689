/*
 * Static helpers that wrap Android APIs for resources, localized text, assets, application
 * metadata, system services, permissions, call-integration checks, foreground detection and
 * cross-thread execution. Nearly every helper reaches Android through getContext, which returns
 * the context stored by setContext or, when none is stored, the initial application obtained
 * through AppGlobalsReflect. Localized text goes through the replaceable stringsLoader together
 * with the locales from getCurrentLocales. rendezvous posts a RendezvousRunnable to a Handler and
 * blocks on that runnable's monitor until it reports completion, then rethrows on the calling
 * thread any RuntimeException it captured.
 */
package cz.dorvezo.ali;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.libsoftphone.translations.StringsHolder;
import cz.dorvezo.libsoftphone.translations.StringsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AndroidUtil extends Util {
    private static final Log LOG = new Log(AndroidUtil.class);
    /**
     * Bound to the main looper, so the single-argument rendezvous always runs its work on the UI
     * thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Public and mutable: getText and getQuantityText read it on every call, so replacing it
     * changes all later string lookups.
     */
    public static StringsLoader stringsLoader = new StringsHolder();

    /**
     * Returns true if the application holds the specified permission
     */
    @JNI
    public static boolean checkPermission(@NonNull String permissionName) {
        return Permission.check(permissionName);
    }

    /**
     * True only when every string of the permission is granted; allMatch over an empty array
     * yields true.
     */
    public static boolean checkPermission(@NonNull Permission permission) {
        return Arrays.stream(permission.getPermissionStrings())
                .allMatch(AndroidUtil::checkPermission);
    }

    @JNI
    public static Application getApplication() {
        // The cast throws ClassCastException if the application context is not an Application.
        return (Application) getApplicationContext();
    }

    @JNI
    public static Context getApplicationContext() {
        // Going through getApplicationContext gives the application-wide context even when
        // setContext stored an activity or service context.
        return getContext().getApplicationContext();
    }

    /**
     * Returns a localized string from the application's package's
     * default string table.
     *
     * @param name The name of the resource to retrieve.
     * @return The string data associated with the resource.
     */
    public static String getText(@NonNull String name) {
        // A null name fails here with "name is null" before the loader is consulted.
        return stringsLoader.getText(getCurrentLocales(), Objects.requireNonNull(name, "name is null"));
    }

    /**
     * Returns a localized string from the application's package's
     * default string table.
     *
     * @param name     The name of the resource to retrieve.
     * @param quantity The number used to get the correct string for the
     *                 current language's plural rules.
     * @return The string data associated with the resource.
     */
    public static String getQuantityText(@NonNull String name, int quantity) {
        return stringsLoader.getQuantityText(getCurrentLocales(), Objects.requireNonNull(name, "name is null"), quantity);
    }

    @JNI
    public static String getApplicationId() {
        return getContext().getPackageName();
    }

    @JNI
    public static String getReleaseSecret() {
        return getContext().getString(R.string.release_secret);
    }

    public static Drawable getApplicationIconDrawable() {
        // An icon id of 0 means no icon is declared; returning null avoids a
        // Resources.NotFoundException from getDrawable.
        final int iconId = getContext().getApplicationInfo().icon;
        return iconId == 0 ? null : getDrawable(iconId);
    }

    public static Icon getApplicationIcon() {
        // Unlike getApplicationIconDrawable, this does not check for an icon id of 0.
        return Icon.createWithResource(getContext(), getContext().getApplicationInfo().icon);
    }

    @JNI
    @Nullable
    public static String getApplicationName() {
        // A labelRes of 0 means the label has no string resource, so null is returned instead of a
        // lookup.
        int nameId = getContext().getApplicationInfo().labelRes;
        return nameId == 0 ? null : getResources().getString(nameId);
    }

    @JNI
    public static String getApplicationVersion() {
        try {
            // Looks up this application's own package with no flags; NameNotFoundException is
            // logged through fail and turned into a null version.
            return getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException pnf) {
            LOG.fail(new Location().up(), "Can't find my own package: %s", pnf);
            return null;
        }
    }

    public static int getApplicationUid() {
        return getContext().getApplicationInfo().uid;
    }

    @Nullable
    public static InputStream getAsset(@NonNull File file) {
        return getAsset(file.getPath());
    }

    @JNI
    @Nullable
    public static InputStream getAsset(@NonNull String path) {
        try {
            // The caller owns the returned stream and must close it; a missing asset is logged as
            // a warning, any other IO failure as an error, and both return null.
            return getContext().getResources().getAssets().open(path);
        } catch (FileNotFoundException e) {
            // check if it is not "scripts/autoCall.lua", if it is we expect to not be there
            if (path.equals("scripts/autoCall.lua")) {
                return null;
            }
            LOG.warning(new Location().up(), "Asset not found: %s", path);
        } catch (IOException ioe) {
            LOG.error(new Location().up(), "Failed to open asset: %s\n%s", path, ioe);
        }
        return null;
    }

    public static Bitmap getBitmap(int resId) throws Resources.NotFoundException {
        // decodeResource returns null when the resource cannot be decoded as a bitmap; that case
        // becomes NotFoundException with the id in hex, e.g. 0x7f080001 gives "Invalid bitmap
        // resource 7f080001".
        Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), resId);
        if (b == null) {
            throw new Resources.NotFoundException(String.format(Locale.ROOT, "Invalid bitmap resource %x", resId));
        }

        return b;
    }

    public static int getColor(int colorId) throws Resources.NotFoundException {
        return ContextCompat.getColor(getContext(), colorId);
    }

    @JNI
    public static Context getContext() {
        // Without a stored context the reflective initial application is used, so helpers can work
        // before setContext is called.
        if (!hasContext()) {
            return AppGlobalsReflect.getInitialApplication();
        }
        return sContext;
    }

    public static int getDimension(Context context, int resource) throws Resources.NotFoundException {
        // Rounds pixel sizes so a nonzero dimension never vanishes: 0 stays 0, 0.3 becomes 1, 2.4
        // becomes 2 and 2.5 becomes 3 via the +0.5 truncation.
        final float dimension = context.getResources().getDimension(resource);
        if (dimension == 0f) {
            return 0;
        }

        if (dimension < 1f) {
            return 1;
        }

        return (int) (dimension + 0.5);
    }

    public static int getDimension(@DimenRes int resource) throws Resources.NotFoundException {
        return getDimension(getContext(), resource);
    }

    public static AndroidMetrics getAndroidMetrics() {
        // A new AndroidMetrics is built on each call, so screen sizes reflect the current window
        // manager and resources.
        return new AndroidMetrics(getWindowManager(), getResources());
    }

    public static Drawable getDrawable(int resource) throws Resources.NotFoundException {
        return getContext().getDrawable(resource);
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    @JNI
    public static int getScreenHeight() {
        return getAndroidMetrics().getScreenHeight();
    }

    @JNI
    public static int getScreenWidth() {
        return getAndroidMetrics().getScreenWidth();
    }

    public static List<Locale> getCurrentLocales() {
        return ResourcesCompat.getInstance().getCurrentLocales(getResources());
    }

    public static <T> T getSystemService(Class<T> serviceClass) throws IllegalStateException {
        // Uses the application context, unlike the string-named overload below, which uses
        // getContext directly and may return null.
        return ContextCompat.getSystemService(getApplicationContext(), serviceClass);
    }

    @JNI
    @Nullable
    public static Object getSystemService(@NonNull String serviceName) {
        return getContext().getSystemService(serviceName);
    }

    @NonNull
    public static TypedArray getTypedArray(int id) throws Resources.NotFoundException {
        // The caller must recycle the returned TypedArray when done with it.
        return getContext().getResources().obtainTypedArray(id);
    }

    @NonNull
    public static WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public static boolean hasContext() {
        return sContext != null;
    }

    @JNI
    public static boolean isMainThread() {
        // A thread without a looper has a null myLooper, so this yields false for it.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * @see #rendezvous(Handler, Runnable)
     */
    public static void rendezvous(@NonNull final Runnable r) {
        rendezvous(handler, r);
    }

    /**
     * Executes the given runnable in the thread corresponding to <code>h</code> and
     * method does not return until <code>runnable</code> has been executed.
     * It is safe to call this method in the same thread performing <code>h</code>
     * operations.
     *
     * @param h        The handler
     * @param runnable The runnable to execute
     */
    public static void rendezvous(final Handler h, @NonNull final Runnable runnable) {
        // Running inline when already on the handler's thread is required: posting and then
        // waiting would block the only thread that could run the task.
        if ((h == null) || (Looper.myLooper() == h.getLooper())) {
            //Just run it
            runnable.run();
            return;
        }

        final RendezvousRunnable r = new RendezvousRunnable(runnable);

        // Holding the monitor before posting means run cannot finish and notify before wait
        // starts; wait releases the lock so run's synchronized block can enter, and the loop
        // guards against spurious wakeups.
        synchronized (r) {
            h.post(r);

            try {
                while (!r.mDone) {
                    r.wait();
                }
            } catch (InterruptedException ie) {
                // On interruption the flag is restored and waiting stops, so this can return
                // before the runnable has run, leaving mException unset.
                Thread.currentThread().interrupt();
            }

            if (r.mException != null) {
                // A RuntimeException thrown by the runnable on the handler thread surfaces here on
                // the caller's thread instead.
                throw r.mException;
            }
        }
    }


    public static void setContext(@Nullable Context context) {
        // Passing null makes getContext fall back to the reflective initial application again.
        AndroidUtil.sContext = context;
    }

    /**
     * System Managed Call Integration is enabled when the READ_PHONE_STATE permission has been
     * granted AND a system managed PhoneAccount of the application is found.
     */
    @JNI
    public static boolean isSystemManagedCallIntegrationEnabled() {
        // The permission check comes first so the && short-circuits and the telecom lookup runs
        // only when READ_PHONE_STATE is granted.
        return checkPermission(Manifest.permission.READ_PHONE_STATE)
                && TelecomUtil.findSystemManagedPhoneAccountHandle(getContext()).isPresent();
    }

    @JNI
    public static boolean isSelfManagedCallIntegrationEnabled() {
        return checkPermission(Manifest.permission.READ_PHONE_STATE)
                && TelecomUtil.findSelfManagedPhoneAccountHandle(getContext()).isPresent();
    }

    @JNI
    public static boolean isCallIntegrationEnabled() {
        // Same check as the two methods above but accepts whichever phone account TelecomUtil
        // considers applicable.
        return
                checkPermission(Manifest.permission.READ_PHONE_STATE) &&
                        TelecomUtil.findApplicablePhoneAccountHandle(getContext()).isPresent();
    }

    public static boolean isLocationEnabled() {
        // A null LocationManager reports location as disabled; otherwise either the GPS or the
        // network provider being enabled is enough.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static CallEvent getCurrentIncomingCallEvent() {
        // Returns the call event in the IncomingRinging state, or null when none is ringing.
        return InstanceExt.Calls.Conferences.filterCallByState(Call.State.IncomingRinging).orElse(null);
    }

    @JNI
    public static AudioAttributes getRingtoneAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    public static boolean areWeInForeground(@NonNull Context context) {
        Objects.requireNonNull(context, "context is null");

        // Only the first entry of the running-process list is inspected; it counts as foreground
        // only if its name equals the package name ignoring case and its importance is
        // IMPORTANCE_FOREGROUND, and an empty or null list gives false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.size() == 0) {
            return false;
        }

        ActivityManager.RunningAppProcessInfo appProcess = appProcesses.get(0);
        if (appProcess == null) {
            return false;
        }
        return appProcess.processName != null && appProcess.processName.equalsIgnoreCase(context.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean areWeInForeground() {
        return areWeInForeground(AndroidUtil.getContext());
    }

    @JNI
    public static boolean isLikelyTablet() {
        // resolveDeviceType may not have a value yet; in that case the device is reported as not a
        // tablet rather than waiting.
        Eventual<DeviceCharacteristicsService.ResolvedDeviceType> resolvedDeviceType =
                SDKServices.get(DeviceCharacteristicsService.class).resolveDeviceType();
        return resolvedDeviceType.hasValue()
                && DeviceCharacteristicsService.UserSetDeviceType.fromResolvedDeviceType(resolvedDeviceType.get())
                == DeviceCharacteristicsService.UserSetDeviceType.Tablet;
    }

    @JNI
    public static String getBuildCommitId() {
        return "9966d8f";
    }

    @JNI
    public static int getBuildTimestamp() {
        return 2216137;
    }

    @JNI
    public static String getCIBuildNumber() {
        return "210841";
    }

    @JNI
    public static String getLibraryVersion() {
        return "6.1.1+git.4424.9966d8f";
    }

    /**
     * A {@link Runnable} which blocks the current thread while
     * it is executing and unblocks when it is done.
     */
    protected static final class RendezvousRunnable implements Runnable {
        public final Runnable mRunnable;
        /**
         * Set only when the wrapped runnable throws a RuntimeException; read by rendezvous after
         * mDone turns true.
         */
        @Nullable
        public RuntimeException mException = null;
        /**
         * Written and read only while holding this object's monitor, which makes the write visible
         * to the waiting thread.
         */
        private boolean mDone = false;

        private RendezvousRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            // The synchronized block pairs with the one in rendezvous so the waiter cannot miss
            // notifyAll.
            synchronized (this) {
                try {
                    mRunnable.run();
                } catch (RuntimeException re) {
                    mException = re;
                }

                // Set even after a caught exception so the waiting caller is always released.
                mDone = true;
                notifyAll();
            }
        }
    }

    /**
     * Shared by setContext, hasContext and getContext; null until setContext is called.
     */
    private static Context sContext = null;
}
