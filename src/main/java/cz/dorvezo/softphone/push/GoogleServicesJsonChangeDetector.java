package cz.dorvezo.softphone.push;

/**
 * Detects that the push configuration (the app's Firebase project) changed since the last token,
 * so the token must be fetched again.
 */
public interface GoogleServicesJsonChangeDetector {
    /** Whether the configuration differs from the one remembered with {@link #remember()}. */
    boolean hasChanged();

    /** Remembers the current configuration. */
    void remember();
}
