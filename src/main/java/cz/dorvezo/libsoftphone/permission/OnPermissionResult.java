package cz.dorvezo.libsoftphone.permission;

import androidx.annotation.NonNull;

/**
 * Receives the outcome of a {@link Permission#request(OnPermissionResult)}.
 */
@FunctionalInterface
public interface OnPermissionResult {
    /**
     * Called on the main thread once the user has answered (or at once when nothing had to be
     * asked).
     */
    void onPermission(@NonNull AggregatePermissionResult result);
}
