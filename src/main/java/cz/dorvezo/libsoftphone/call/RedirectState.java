package cz.dorvezo.libsoftphone.call;

/**
 * Progress of redirecting a call dialled in the system dialer.
 */
public enum RedirectState {
    /** No call is waiting. */
    Idle,
    /** A dialled call is held back and waits for the app to decide. */
    SourceAssigned,
    /** The app took the call over; the system call was cancelled. */
    Redirected,
    /** The redirect was cancelled; the system call went on unchanged. */
    Cancelled
}
