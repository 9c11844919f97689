package cz.dorvezo.softphone.push;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Logs of the push classes, all in the "PUSH" scope.
 */
public final class PushLogProvider {
    private PushLogProvider() {
    }

    @NonNull
    public static Log createLog(@NonNull Class<?> cls) {
        return new Log(cls).scopedFor("PUSH");
    }
}
