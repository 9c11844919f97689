package cz.dorvezo.libsoftphone.internal.service.device;

import android.os.Build;

import androidx.annotation.NonNull;

/**
 * Names that identify the device hardware, as {@link Build} reports them.
 */
public interface HardwareDeviceDescriptor {
    /** e.g. "samsung", "Xiaomi". */
    String getManufacturer();

    /** e.g. "POCO", "google". */
    String getBrand();

    /** The industrial design name, e.g. "alioth". */
    String getDevice();

    /** The end-user model name. */
    String getModel();

    /**
     * The descriptor of this device.
     */
    @NonNull
    static HardwareDeviceDescriptor current() {
        return BuildDescriptor.INSTANCE;
    }

    /** Reads {@link Build} on every call. */
    final class BuildDescriptor implements HardwareDeviceDescriptor {
        static final BuildDescriptor INSTANCE = new BuildDescriptor();

        private BuildDescriptor() {
        }

        @Override
        public String getManufacturer() {
            return Build.MANUFACTURER;
        }

        @Override
        public String getBrand() {
            return Build.BRAND;
        }

        @Override
        public String getDevice() {
            return Build.DEVICE;
        }

        @Override
        public String getModel() {
            return Build.MODEL;
        }

        @NonNull
        @Override
        public String toString() {
            return getManufacturer() + "/" + getBrand() + "/" + getDevice() + "/" + getModel();
        }
    }
}
