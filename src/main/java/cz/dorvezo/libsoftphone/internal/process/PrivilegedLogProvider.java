package cz.dorvezo.libsoftphone.internal.process;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Logs of the process-keeping classes, under their own scope so they can be told apart from the
 * services they manage.
 */
public final class PrivilegedLogProvider {
    private static final String SCOPE = "Process";

    private PrivilegedLogProvider() {
    }

    @NonNull
    public static Log createLog(@NonNull Class<?> cls) {
        return new Log(cls).scopedFor(SCOPE);
    }
}
