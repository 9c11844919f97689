package cz.dorvezo.libsoftphone.tracking;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Usage and crash reporting. Reports go out only when the user allowed diagnostics.
 */
public interface TrackingService {
    /**
     * Records an exception the app caught.
     */
    void submitException(@NonNull Throwable e);

    /**
     * Records an event with its parameters.
     */
    void trackEvent(@NonNull String name, @NonNull Map<String, String> parameters);
}
