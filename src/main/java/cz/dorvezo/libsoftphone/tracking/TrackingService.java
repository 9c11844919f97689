package cz.dorvezo.libsoftphone.tracking;

import androidx.annotation.NonNull;

/**
 * Usage and crash reporting. Reports go out only when the user allowed diagnostics.
 */
public interface TrackingService {
    /**
     * Records an exception the app caught.
     */
    void submitException(@NonNull Throwable e);
}
