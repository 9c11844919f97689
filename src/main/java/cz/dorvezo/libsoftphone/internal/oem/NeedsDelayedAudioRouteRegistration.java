package cz.dorvezo.libsoftphone.internal.oem;

/**
 * Whether the audio route must be registered with a delay after a call connects.
 */
public enum NeedsDelayedAudioRouteRegistration {
    Undetermined,
    Probably,
    No
}
