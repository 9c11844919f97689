/*
 * Holds at most one MediaPlayer. start stops any current playback, then prepares and starts a new
 * player and stores it with its file and listener. stop, called directly or on completion,
 * releases the player and tells that listener once.
 */
package cz.dorvezo.softphone.app;

import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.util.RecordingPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Plays recordings with the platform media player, one at a time.
 */
public class GuiRecordingPlayer implements RecordingPlayer {
    private static final Log LOG = new Log(GuiRecordingPlayer.class);

    @Nullable
    private MediaPlayer mPlayer;
    @Nullable
    private File mRecording;
    @Nullable
    private OnStop mListener;

    @Override
    public synchronized boolean start(@NonNull File recording, @NonNull OnStop listener) {
        // The previous recording's listener hears onStop(false) before the new one starts.
        stop(false);
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(recording.getAbsolutePath());
            player.prepare();
            // The callback passes its player, so a late completion from an already replaced player
            // is ignored in onCompleted.
            player.setOnCompletionListener(mp -> onCompleted(mp));
            player.start();
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot play %s: %s", recording, e);
            // A player that failed to prepare or start is released here and no field changes.
            player.release();
            return false;
        }
        mPlayer = player;
        mRecording = recording;
        mListener = listener;
        return true;
    }

    private synchronized void onCompleted(MediaPlayer mp) {
        if (mp == mPlayer)
            stop(false);
    }

    @Override
    public synchronized void seek(int positionMs) {
        if (mPlayer != null) {
            try {
                // Negative positions are clamped to 0.
                mPlayer.seekTo(Math.max(0, positionMs));
            } catch (IllegalStateException e) {
                LOG.warning("Seek failed: %s", e);
            }
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        return mPlayer != null;
    }

    @Override
    public synchronized boolean isPlaying(@NonNull File recording) {
        return mPlayer != null && recording.equals(mRecording);
    }

    @Override
    public void stop(boolean keepPosition) {
        final OnStop listener;
        synchronized (this) {
            if (mPlayer == null)
                return;
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                LOG.debug("Stop: %s", e);
            }
            mPlayer.release();
            mPlayer = null;
            mRecording = null;
            listener = mListener;
            mListener = null;
        }
        // The listener runs outside the lock, so it may call back into this player.
        if (listener != null)
            listener.onStop(keepPosition);
    }
}
