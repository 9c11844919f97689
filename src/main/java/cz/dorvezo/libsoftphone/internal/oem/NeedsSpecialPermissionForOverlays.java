package cz.dorvezo.libsoftphone.internal.oem;

/**
 * Whether drawing over other apps needs a vendor permission on top of the Android one.
 */
public enum NeedsSpecialPermissionForOverlays {
    Undetermined,
    Yes,
    No
}
