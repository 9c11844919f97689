package cz.dorvezo.libsoftphone.internal;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Kind of media, taken from the top-level part of a MIME type.
 */
public enum MediaType {
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    /** Anything else, or an unknown type. */
    OTHER("");

    private final String mTopLevelType;

    MediaType(String topLevelType) {
        mTopLevelType = topLevelType;
    }

    /**
     * "image/png" gives IMAGE, "audio/mpeg" AUDIO; null or anything else gives OTHER.
     */
    public static MediaType fromMimeType(@Nullable String mimeType) {
        if (mimeType == null) {
            return OTHER;
        }
        String type = mimeType.trim().toLowerCase(Locale.ROOT);
        int slash = type.indexOf('/');
        String topLevel = slash >= 0 ? type.substring(0, slash) : type;
        for (MediaType mediaType : values()) {
            if (mediaType != OTHER && mediaType.mTopLevelType.equals(topLevel)) {
                return mediaType;
            }
        }
        return OTHER;
    }
}
