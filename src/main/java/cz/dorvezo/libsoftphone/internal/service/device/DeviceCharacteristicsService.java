package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Eventual;

/**
 * Tells whether the app runs on a phone or a tablet. The answer comes from the screen size, unless
 * the user has set the type.
 */
public class DeviceCharacteristicsService {
    private static final Log LOG = new Log(DeviceCharacteristicsService.class);

    private static final String PREFS_NAME = "cz.dorvezo.libsoftphone.device";
    private static final String KEY_USER_SET_DEVICE_TYPE = "userSetDeviceType";
    /** Android's own tablet boundary: a smallest width of 600 dp. */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * The device type as resolved from the hardware and the user's choice.
     */
    public enum ResolvedDeviceType {
        Phone,
        Tablet
    }

    /**
     * The device type as the user set it. {@link #Automatic} means "as detected".
     */
    public enum UserSetDeviceType {
        Automatic,
        Phone,
        Tablet;

        /**
         * The type to show for a resolved one. Never {@link #Automatic}.
         */
        @NonNull
        public static UserSetDeviceType fromResolvedDeviceType(@Nullable ResolvedDeviceType type) {
            return type == ResolvedDeviceType.Tablet ? Tablet : Phone;
        }
    }

    private final HardwareDeviceDescriptor mHardwareDeviceDescriptor;
    private Eventual<ResolvedDeviceType> mResolved;

    public DeviceCharacteristicsService() {
        this(HardwareDeviceDescriptor.current());
    }

    public DeviceCharacteristicsService(@NonNull HardwareDeviceDescriptor hardwareDeviceDescriptor) {
        mHardwareDeviceDescriptor = hardwareDeviceDescriptor;
    }

    /**
     * The device type. It is resolved on the first call, once a context is available; until then
     * the eventual has no value and gets it on a later call.
     */
    @NonNull
    public synchronized Eventual<ResolvedDeviceType> resolveDeviceType() {
        if (mResolved == null) {
            mResolved = new Eventual<>();
        }
        if (!mResolved.hasValue() && AndroidUtil.getContext() != null) {
            ResolvedDeviceType type = resolve(AndroidUtil.getContext());
            LOG.info("Device %s resolved as %s", mHardwareDeviceDescriptor.getModel(), type);
            mResolved.set(type);
        }
        return mResolved;
    }

    @NonNull
    public UserSetDeviceType getUserSetDeviceType() {
        if (AndroidUtil.getContext() == null) {
            return UserSetDeviceType.Automatic;
        }
        String name = getPrefs(AndroidUtil.getContext()).getString(KEY_USER_SET_DEVICE_TYPE, null);
        try {
            return name != null ? UserSetDeviceType.valueOf(name) : UserSetDeviceType.Automatic;
        } catch (IllegalArgumentException e) {
            return UserSetDeviceType.Automatic;
        }
    }

    private ResolvedDeviceType resolve(Context context) {
        switch (getUserSetDeviceType()) {
            case Phone:
                return ResolvedDeviceType.Phone;
            case Tablet:
                return ResolvedDeviceType.Tablet;
            default:
                Configuration configuration = context.getResources().getConfiguration();
                return configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP
                        ? ResolvedDeviceType.Tablet
                        : ResolvedDeviceType.Phone;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
