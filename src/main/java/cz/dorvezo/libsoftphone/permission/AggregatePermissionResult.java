package cz.dorvezo.libsoftphone.permission;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status of every permission string of one request.
 */
public final class AggregatePermissionResult {
    private final Map<String, Permission.Status> mResults;

    private AggregatePermissionResult(Map<String, Permission.Status> results) {
        mResults = Collections.unmodifiableMap(new LinkedHashMap<>(results));
    }

    /**
     * Wraps a copy of the given permission string to status map.
     */
    @NonNull
    public static AggregatePermissionResult of(@NonNull Map<String, Permission.Status> results) {
        return new AggregatePermissionResult(results);
    }

    /**
     * True when every permission was granted. An empty result counts as granted.
     */
    public boolean allGranted() {
        return mResults.values().stream().allMatch(Permission.Status::isGranted);
    }

    /**
     * True when at least one permission was denied and the system will not ask again.
     */
    public boolean anyDeniedPermanently() {
        return mResults.values().stream().anyMatch(Permission.Status::isDeniedPermanently);
    }

    @NonNull
    @Override
    public String toString() {
        return "AggregatePermissionResult" + mResults;
    }
}
