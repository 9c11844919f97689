package cz.dorvezo.softphone.app;

/**
 * Where a tab goes in a tab order built from defaults.
 */
public enum DefaultOrderPolicy {
    /** The tab stays where the configuration puts it. */
    ANY,
    /** The tab always goes after every other tab. */
    LAST
}
