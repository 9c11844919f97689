package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * A part of the configuration that a backup may hold.
 */
@JNI
public enum BackupItem {
    Accounts,
    Preferences,
    History,
    QuickDial,
    Recordings,
}
