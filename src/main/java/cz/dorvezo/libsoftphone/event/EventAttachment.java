package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.io.File;

/**
 * A file attached to a message.
 */
public final class EventAttachment {
    @JNI
    private final long mId;
    @Nullable
    @JNI
    private final File mContent;
    @NonNull
    @JNI
    private final String mContentType;

    @JNI
    public EventAttachment(long id, @Nullable File content, @NonNull String contentType) {
        mId = id;
        mContent = content;
        mContentType = contentType;
    }

    public long getId() {
        return mId;
    }

    /**
     * The local file, or null while it is not downloaded (or was deleted).
     */
    @Nullable
    public File getContent() {
        return mContent;
    }

    /**
     * MIME type, e.g. "image/jpeg".
     */
    @NonNull
    public String getContentType() {
        return mContentType;
    }
}
