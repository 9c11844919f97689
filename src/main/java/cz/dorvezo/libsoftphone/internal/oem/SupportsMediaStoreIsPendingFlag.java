package cz.dorvezo.libsoftphone.internal.oem;

/**
 * Whether the media store honours {@code MediaStore.MediaColumns.IS_PENDING}.
 */
public enum SupportsMediaStoreIsPendingFlag {
    Undetermined,
    No,
    Yes
}
