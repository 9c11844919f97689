package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.JNI;

/**
 * Loading state of a contact source.
 */
@JNI
public enum ContactSourceState {
    /** Never loaded. */
    Initial,
    /** Loading now. */
    QueryPending,
    /** Loaded. */
    Idle,
    /** The last load failed. */
    Error,
    /** Loaded, but out of date (e.g. the source settings changed). */
    Invalid,
}
