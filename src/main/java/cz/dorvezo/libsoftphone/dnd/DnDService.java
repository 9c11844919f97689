package cz.dorvezo.libsoftphone.dnd;

/**
 * The app's own Do Not Disturb: while it is on, incoming calls of every account are rejected.
 */
public interface DnDService {
    boolean isDnDGlobalEnabled();

    /**
     * Switches the global Do Not Disturb; the engine applies it to all accounts.
     */
    void setDnDGlobal(boolean enabled);
}
