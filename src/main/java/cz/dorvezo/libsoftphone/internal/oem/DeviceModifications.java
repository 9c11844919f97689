package cz.dorvezo.libsoftphone.internal.oem;

/**
 * How far the manufacturer changed stock Android.
 */
public enum DeviceModifications {
    Undetermined,
    /** Stock Android. */
    None,
    /** A custom launcher and look, with stock system behaviour. */
    UI,
    /** System behaviour changed too (e.g. MIUI's own permissions). */
    System
}
