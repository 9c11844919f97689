package cz.dorvezo.libsoftphone.telecom;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Logs of the telecom integration, under one scope so a call's way through telecom can be
 * followed in the log.
 */
public final class TelecomLog {
    private static final String SCOPE = "Telecom";

    private TelecomLog() {
    }

    @NonNull
    public static Log createLog(@NonNull Class<?> cls) {
        return new Log(cls).scopedFor(SCOPE);
    }
}
