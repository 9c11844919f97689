package cz.dorvezo.libsoftphone.tracking;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link TrackingService} that keeps reports on the device: each is logged and the latest are held
 * in memory ({@link #getReports()}). Nothing is sent anywhere.
 */
public class LocalTrackingService implements TrackingService {
    private static final Log LOG = new Log(LocalTrackingService.class);
    private static final int MAX_REPORTS = 100;

    private final List<String> mReports = new ArrayList<>();

    @Override
    public void submitException(@NonNull Throwable e) {
        LOG.warning("Tracked exception: %s", Log.getStackTrace(e));
        add("exception: " + e);
    }

    @Override
    public void trackEvent(@NonNull String name, @NonNull Map<String, String> parameters) {
        LOG.info("Tracked event %s %s", name, parameters);
        add(name + " " + parameters);
    }

    private synchronized void add(String report) {
        if (mReports.size() >= MAX_REPORTS) {
            mReports.remove(0);
        }
        mReports.add(report);
    }

    /**
     * The latest reports, oldest first.
     */
    @NonNull
    public synchronized List<String> getReports() {
        return Collections.unmodifiableList(new ArrayList<>(mReports));
    }
}
