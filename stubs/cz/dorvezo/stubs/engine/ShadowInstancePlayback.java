package cz.dorvezo.stubs.engine;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's media player ({@link Instance.Playback}): the length is read from the
 * file's metadata.
 */
@Implements(Instance.Playback.class)
public class ShadowInstancePlayback {
    @Implementation
    protected static Integer getDuration(Uri recording) {
        if (recording == null || Engine.context == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(Engine.context, recording);
            final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.valueOf(duration) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to free
            }
        }
    }
}
