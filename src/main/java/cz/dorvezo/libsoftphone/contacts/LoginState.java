package cz.dorvezo.libsoftphone.contacts;

import cz.dorvezo.ali.JNI;

/**
 * Sign-in state of a contact source; sources without sign-in are Undetermined.
 */
@JNI
public enum LoginState {
    Undetermined,
    LoggedOut,
    LoggingIn,
    LoggedIn,
}
