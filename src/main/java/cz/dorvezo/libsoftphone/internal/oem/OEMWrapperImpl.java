/*
 * Works out the device maker and the device-specific behaviour the app needs to adapt to. The
 * constructor matches the reported manufacturer against OEM constant names, ignoring case, and
 * stores the result in mOem. Each trait getter delegates to a Lazy built from the matching resolve
 * method. Every resolve method answers Undetermined, or a safe default, when the maker is unknown.
 * Call integration support depends on the device-modifications result, and Xiaomi decisions read
 * MIUI system properties.
 */
package cz.dorvezo.libsoftphone.internal.oem;

import android.os.Build;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.libsoftphone.internal.SystemPropertiesUtil;
import cz.dorvezo.libsoftphone.internal.service.device.HardwareDeviceDescriptor;

import java.util.Arrays;
import java.util.EnumSet;

public class OEMWrapperImpl implements OEMWrapper {
	private static final Log LOG = new Log(OEMWrapperImpl.class);
	private final OEM mOem;

	private final Lazy<EnumSet<CallIntegrationSupport>> CALL_INTEGRATION_SUPPORT = Lazy.of(
			this::resolveCallIntegrationSupport);
	private final Lazy<DeviceModifications> DEVICE_MODIFICATIONS = Lazy.of(this::resolveDeviceModifications);
	private final Lazy<NeedsDelayedAudioRouteRegistration> NEEDS_DELAYED_AUDIO_ROUTE_REGISTRATION = Lazy.of(
			this::resolveDelayedAudioRouteRegistration);
	private final Lazy<SupportsMediaStoreIsPendingFlag> SUPPORTS_MEDIA_STORE_IS_PENDING_FLAG = Lazy.of(
			this::resolveSupportsMediaStoreIsPending);
	private final Lazy<NeedsSpecialPermissionForOverlays> NEEDS_SPECIAL_PERMISSION_FOR_OVERLAYS = Lazy.of(
			this::resolveNeedsSpecialPermissionForOverlays);
	private final HardwareDeviceDescriptor mHardwareDeviceDescriptor;

	public OEMWrapperImpl(HardwareDeviceDescriptor hardwareDeviceDescriptor) {
		mHardwareDeviceDescriptor = hardwareDeviceDescriptor;
		String manufacturer = hardwareDeviceDescriptor.getManufacturer();
		// For example, "samsung" maps to SAMSUNG, while a manufacturer matching no constant name
		// falls back to OEM.Undetermined.
		mOem = Arrays.stream(OEM.values())
				.filter(oem -> oem.name().equalsIgnoreCase(manufacturer))
				.findAny()
				.orElse(OEM.Undetermined);
	}

	@Override
	public OEM getOem() {
		return mOem;
	}

	@Override
	public DeviceModifications getDeviceModifications() {
		return DEVICE_MODIFICATIONS.get();
	}

	@Override
	public EnumSet<CallIntegrationSupport> getCallIntegrationSupport() {
		return CALL_INTEGRATION_SUPPORT.get();
	}

	@Override
	public NeedsDelayedAudioRouteRegistration needsDelayedAudioRouteRegistration() {
		return NEEDS_DELAYED_AUDIO_ROUTE_REGISTRATION.get();
	}

	@Override
	public SupportsMediaStoreIsPendingFlag supportsMediaStoreIsPending() {
		return SUPPORTS_MEDIA_STORE_IS_PENDING_FLAG.get();
	}

	@Override
	public NeedsSpecialPermissionForOverlays needsSpecialPermissionForOverlays() {
		return NEEDS_SPECIAL_PERMISSION_FOR_OVERLAYS.get();
	}

	@Override
	public boolean oemIs(String manufacturer) {
		// Compares by constant name ignoring case, so oemIs("Xiaomi") is true when mOem is XIAOMI.
		return mOem.name().compareToIgnoreCase(manufacturer) == 0;
	}

	@Override
	public boolean oemIs(OEM oem) {
		return mOem == oem;
	}

	private DeviceModifications resolveDeviceModifications() {
		if (mOem == OEM.Undetermined) {
			return DeviceModifications.Undetermined;
		}
		// Makers not listed here fall to the default branch and count as unmodified, which is
		// None.
		switch (mOem) {
			case XIAOMI:
				return resolveDeviceModificationsForXiaomi();
			case DOOGEE:
			case CUBOT:
			case REALME:
			case VIVO:
			case OPPO:
			case SAMSUNG:
			case GOOGLE:
				return DeviceModifications.UI;
			default:
				return DeviceModifications.None;

		}
	}

	private EnumSet<CallIntegrationSupport> resolveCallIntegrationSupport() {
		// Unknown makers and unmodified systems get full support. The OEMs with custom UI, besides
		// those listed below, also reach the default branch: SAMSUNG and XIAOMI both resolve to
		// CallIntegrationSupport.all.
		if (mOem == OEM.Undetermined || DEVICE_MODIFICATIONS.get() == DeviceModifications.None) {
			return CallIntegrationSupport.all;
		}
		switch (mOem) {
			case DOOGEE:
			case CUBOT:
			case REALME:
			case OPPO:
			case VIVO:
				return CallIntegrationSupport.off;

			case GOOGLE:
				return CallIntegrationSupport.bestEffort;

			default:
				return CallIntegrationSupport.all;
		}
	}

	private SupportsMediaStoreIsPendingFlag resolveSupportsMediaStoreIsPending() {
		if (mOem == OEM.Undetermined) {
			return SupportsMediaStoreIsPendingFlag.Undetermined;
		}

		// Samsung reports No only on API level 29 (Android Q) and Yes on every other level.
		if (mOem == OEM.SAMSUNG) {
			return (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
					? SupportsMediaStoreIsPendingFlag.No : SupportsMediaStoreIsPendingFlag.Yes;
		}
		return SupportsMediaStoreIsPendingFlag.Yes;
	}

	private NeedsDelayedAudioRouteRegistration resolveDelayedAudioRouteRegistration() {
		if (mOem == OEM.Undetermined) {
			return NeedsDelayedAudioRouteRegistration.Undetermined;
		}

		// Only brand "POCO" with device "alioth" gives Probably; for any known maker this check
		// ignores mOem itself.
		if ("POCO".equals(mHardwareDeviceDescriptor.getBrand())
				&& "alioth".equals(mHardwareDeviceDescriptor.getDevice())) {
			return NeedsDelayedAudioRouteRegistration.Probably;
		}
		return NeedsDelayedAudioRouteRegistration.No;
	}

	private NeedsSpecialPermissionForOverlays resolveNeedsSpecialPermissionForOverlays() {
		if (mOem == OEM.Undetermined) {
			return NeedsSpecialPermissionForOverlays.Undetermined;
		}

		switch (mOem) {
			case XIAOMI:
				// Calls the Xiaomi resolver directly instead of the cached DEVICE_MODIFICATIONS
				// value, so the MIUI properties are read again.
				return resolveDeviceModificationsForXiaomi() == DeviceModifications.System
						? NeedsSpecialPermissionForOverlays.Yes
						: NeedsSpecialPermissionForOverlays.No;
			default:
				return NeedsSpecialPermissionForOverlays.No;
		}

	}

	private DeviceModifications resolveDeviceModificationsForXiaomi() {
		try {
			// A missing version code reads as -1, which fails the next test and leaves the
			// decision to the version name.
			long miuiVersion = SystemPropertiesUtil.getLong("ro.miui.ui.version.code", -1L);
			String miuiVersionName = SystemPropertiesUtil.getString("ro.miui.ui.version.name", "");
			LOG.debug("MIUI", "Version code"
					+ miuiVersion
					+ ", MIUI version name"
					+ miuiVersionName);

			if (miuiVersion >= 10) {
				return DeviceModifications.System;
			}
			// The pattern needs "V" followed by two digits from 1 to 9, so "V12" matches, but
			// "V10" and "V9" do not.
			if (miuiVersionName.matches(".*V[1-9][1-9].*")) {
				return DeviceModifications.System;
			}
			return DeviceModifications.UI;
		} catch (Exception e) {
			// Any failure while reading properties falls back to UI, the same as an older MIUI.
			LOG.error("MIUI", "Failed to get MIUI version", e);
		}
		return DeviceModifications.UI;
	}
}
