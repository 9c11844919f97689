package cz.dorvezo.libsoftphone.internal.process;

/**
 * What the system should do when it kills a bound SDK service.
 */
public enum ServiceRestartPolicy {
    /** Have the system start the service again (sticky start). */
    AttemptRestart,
    /** Let the service stay stopped. */
    NoRestart
}
