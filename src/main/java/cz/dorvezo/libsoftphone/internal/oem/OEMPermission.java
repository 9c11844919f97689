package cz.dorvezo.libsoftphone.internal.oem;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.Optional;

/**
 * A vendor permission that Android itself does not know (e.g. MIUI's autostart). Its
 * {@code toString()} is a stable name.
 */
public interface OEMPermission {
    /**
     * Empty when the state cannot be read on this device, e.g. on another vendor's system.
     */
    @NonNull
    Optional<Boolean> isGranted(@NonNull Context context);

    /**
     * The vendor settings screen where the user grants it, if this device has one.
     */
    @NonNull
    Optional<Intent> getSettingsIntent(@NonNull Context context);
}
