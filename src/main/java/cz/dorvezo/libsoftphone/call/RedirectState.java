package cz.dorvezo.libsoftphone.call;

/**
 * Progress of redirecting a call dialled in the system dialer.
 */
public enum RedirectState {
    /** No call is waiting. */
    Idle,
    /** A dialled call is held back and waits for the app to decide. */
    SourceAssigned
}
