package cz.dorvezo.softphone.util;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Plays one recording at a time for the whole app.
 */
public interface RecordingPlayer {
    /** Told when playback stops. */
    interface OnStop {
        /**
         * @param keepPosition whether the listener should keep its playback position (a pause)
         */
        void onStop(boolean keepPosition);
    }

    /**
     * Starts playing a recording, stopping any other playback first.
     *
     * @return whether playback started
     */
    boolean start(@NonNull File recording, @NonNull OnStop listener);

    /** Moves the playback to a position in milliseconds. */
    void seek(int positionMs);

    /** Whether anything is playing. */
    boolean isPlaying();

    /** Whether this recording is playing. */
    boolean isPlaying(@NonNull File recording);

    /** Stops playback and tells the listener. */
    void stop(boolean keepPosition);
}
