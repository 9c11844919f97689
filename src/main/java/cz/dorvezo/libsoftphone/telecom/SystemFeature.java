package cz.dorvezo.libsoftphone.telecom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.util.function.Consumer;

/**
 * A system service that exists only on devices with the matching hardware feature.
 *
 * @param <T> the manager class of the service
 */
public abstract class SystemFeature<T> {
    private final String mFeature;
    private final Class<T> mServiceClass;

    protected SystemFeature(@NonNull String feature, @NonNull Class<T> serviceClass) {
        mFeature = feature;
        mServiceClass = serviceClass;
    }

    /**
     * True when the device declares the feature and the manager can be had.
     */
    public boolean isAvailable() {
        if (AndroidUtil.getContext() == null) {
            return false;
        }
        Context context = AndroidUtil.getContext();
        return context.getPackageManager().hasSystemFeature(mFeature) && getManager(context) != null;
    }

    /**
     * The manager.
     *
     * @throws IllegalStateException when the feature is not available
     */
    @NonNull
    public T require() {
        if (!isAvailable()) {
            throw new IllegalStateException("System feature " + mFeature + " is not available");
        }
        return getManager(AndroidUtil.getContext());
    }

    /**
     * Runs the action with the manager if the feature is available; does nothing otherwise.
     */
    public void ifAvailable(@NonNull Consumer<T> action) {
        if (isAvailable()) {
            action.accept(getManager(AndroidUtil.getContext()));
        }
    }

    @Nullable
    private T getManager(Context context) {
        return context.getSystemService(mServiceClass);
    }

    /**
     * The telecom framework (phone accounts, connection services).
     */
    public static final class Telecom extends SystemFeature<TelecomManager> {
        public Telecom() {
            super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? PackageManager.FEATURE_TELECOM
                    : PackageManager.FEATURE_CONNECTION_SERVICE, TelecomManager.class);
        }
    }

    /**
     * The cellular radio (GSM calls, line number, emergency numbers).
     */
    public static final class Telephony extends SystemFeature<TelephonyManager> {
        public Telephony() {
            super(PackageManager.FEATURE_TELEPHONY, TelephonyManager.class);
        }
    }
}
