package cz.dorvezo.softphone.call;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Opens the call screen.
 */
public interface CallUIService {
    /** Shows the screen of the controlled call. */
    void startCallActivity(@NonNull Context context);
}
