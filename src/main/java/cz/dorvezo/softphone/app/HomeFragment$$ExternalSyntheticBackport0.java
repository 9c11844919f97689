package cz.dorvezo.softphone.app;

/**
 * Declares no members.
 */
public final class HomeFragment$$ExternalSyntheticBackport0 {
}
