/*
 * Holds a media URI and its optional MIME type as an immutable value that can be passed in a
 * Parcel. Equality and the hash use both fields, so the same URI with a different type is a
 * different item. getMediaType works out the kind from the MIME type on each call.
 */
package cz.dorvezo.softphone.message.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.Objects;

/**
 * A media file chosen for a message (from the gallery, documents, camera or the voice recorder):
 * its content URI and MIME type.
 */
public class GalleryItem implements Parcelable {

    private final Uri mUri;
    private final String mMimeType;

    /**
     * uri must not be null, because equals calls mUri.equals; mimeType may be null.
     */
    public GalleryItem(@NonNull Uri uri, @Nullable String mimeType) {
        mUri = uri;
        mMimeType = mimeType;
    }

    @NonNull
    public Uri getUri() {
        return mUri;
    }

    @Nullable
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * The kind of media, from the MIME type.
     */
    @NonNull
    public MediaType getMediaType() {
        return MediaType.fromMimeType(mMimeType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GalleryItem)) return false;
        GalleryItem that = (GalleryItem) o;
        // Objects.equals treats two null types as equal, while a null type and a set type differ.
        return mUri.equals(that.mUri) && Objects.equals(mMimeType, that.mMimeType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(mUri, mMimeType);
    }

    @Override
    public String toString() {
        return "GalleryItem{" + mUri + ", " + mMimeType + "}";
    }

    protected GalleryItem(Parcel in) {
        // Reads in the order writeToParcel writes: the URI, then the type.
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mMimeType = in.readString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        dest.writeString(mMimeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel to rebuild a GalleryItem, for example from an intent extra.
     */
    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
