package cz.dorvezo.softphone.message.data;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.Objects;

/**
 * A media item of the message composer: the source the user chose and, once prepared, the
 * URI that is sent.
 */
public class MediaItem {

    private final GalleryItem mSource;
    private Uri mUri;
    private String mError;

    public MediaItem(@NonNull GalleryItem source) {
        mSource = source;
        mUri = source.getUri();
    }

    /**
     * The item as chosen by the user.
     */
    @NonNull
    public GalleryItem getSource() {
        return mSource;
    }

    /**
     * The URI of the media (the prepared copy once processing is done).
     */
    @NonNull
    public Uri getUri() {
        return mUri;
    }

    public void setUri(@NonNull Uri uri) {
        mUri = uri;
    }

    @Nullable
    public String getMimeType() {
        return mSource.getMimeType();
    }

    @NonNull
    public MediaType getMediaType() {
        return mSource.getMediaType();
    }

    /**
     * Why processing failed, or null.
     */
    @Nullable
    public String getError() {
        return mError;
    }

    public void setError(@Nullable String error) {
        mError = error;
    }

    /**
     * The item as sent: the prepared URI with the source's MIME type.
     */
    @NonNull
    public GalleryItem toGalleryItem() {
        return new GalleryItem(mUri, mSource.getMimeType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        return mSource.equals(((MediaItem) o).mSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSource);
    }
}
