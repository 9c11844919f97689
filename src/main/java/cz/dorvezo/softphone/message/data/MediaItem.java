package cz.dorvezo.softphone.message.data;

import android.net.Uri;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.Objects;

/**
 * A media item of the message composer: the source the user chose and, once prepared, the
 * URI that is sent.
 */
public class MediaItem {

    private final GalleryItem mSource;
    private Uri mUri;

    public MediaItem(@NonNull GalleryItem source) {
        mSource = source;
        mUri = source.getUri();
    }

    /**
     * The URI of the media (the prepared copy once processing is done).
     */
    @NonNull
    public Uri getUri() {
        return mUri;
    }

    @NonNull
    public MediaType getMediaType() {
        return mSource.getMediaType();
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
