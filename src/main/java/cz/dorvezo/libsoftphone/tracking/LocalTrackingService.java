package cz.dorvezo.libsoftphone.tracking;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * {@link TrackingService} that keeps reports on the device: each is logged. Nothing is sent anywhere.
 */
public class LocalTrackingService implements TrackingService {
    private static final Log LOG = new Log(LocalTrackingService.class);

    @Override
    public void submitException(@NonNull Throwable e) {
        LOG.warning("Tracked exception: %s", Log.getStackTrace(e));
    }
}
