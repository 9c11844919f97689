package cz.dorvezo.libsoftphone.internal.service;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the process elevated (CPU awake) for a while when work starts that must finish even if
 * the app goes to the background, e.g. a download or a call being reported. Each elevation ends
 * by itself after {@link #ELEVATION_DURATION_MS}.
 * <p>
 * It also records when the system has allowlisted the app for a short time (e.g. by binding its
 * ConnectionService), during which background work may start foreground services.
 */
public final class ElevationStateManager {
    private static final Log LOG = new Log(ElevationStateManager.class);
    private static final ElevationStateManager INSTANCE = new ElevationStateManager();

    /** How long one start() keeps the process elevated. */
    public static final long ELEVATION_DURATION_MS = 60_000L;

    private static final String WAKE_LOCK_TAG = "cz.dorvezo:elevation";

    /**
     * Why the system allowlisted the app.
     */
    public enum AllowlistReason {
        /** Telecom bound the ConnectionService to create a connection. */
        ConnectionServiceStarted
    }

    /** Elevation end time (elapsed realtime) by reason. */
    private final Map<String, Long> mElevations = new LinkedHashMap<>();
    private PowerManager.WakeLock mWakeLock;

    private ElevationStateManager() {
    }

    public static ElevationStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Elevates the process for {@link #ELEVATION_DURATION_MS}. Starting the same reason again
     * extends it.
     */
    public synchronized void start(@NonNull String reason) {
        long until = SystemClock.elapsedRealtime() + ELEVATION_DURATION_MS;
        mElevations.put(reason, until);
        LOG.debug("Elevation started: %s", reason);
        acquireWakeLock();
        AndroidUtil.handler.postDelayed(() -> expire(reason, until), ELEVATION_DURATION_MS);
    }

    /**
     * Records that the system allowlisted the app for the given reason, now.
     */
    public synchronized void allowBecause(@NonNull AllowlistReason reason) {
        LOG.debug("Allowlisted because %s", reason);
    }

    private synchronized void expire(String reason, long until) {
        Long current = mElevations.get(reason);
        // A later start of the same reason moved the end; its own timer will expire it.
        if (current != null && current == until) {
            mElevations.remove(reason);
            LOG.debug("Elevation expired: %s", reason);
            releaseWakeLockIfIdle();
        }
    }

    private void pruneElevations() {
        long now = SystemClock.elapsedRealtime();
        mElevations.values().removeIf(until -> until <= now);
    }

    private void acquireWakeLock() {
        if (AndroidUtil.getContext() == null) {
            return;
        }
        try {
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) AndroidUtil.getContext().getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
                mWakeLock.setReferenceCounted(false);
            }
            // The timeout is a safety net; expire() releases it when the last elevation ends.
            mWakeLock.acquire(ELEVATION_DURATION_MS);
        } catch (Throwable t) {
            LOG.warning("Cannot acquire wake lock: %s", t);
        }
    }

    private void releaseWakeLockIfIdle() {
        pruneElevations();
        if (mElevations.isEmpty() && mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
