package cz.dorvezo.theme;

/**
 * Implemented by views (and activities) that want to know when theming of their tree finished.
 */
public interface OnThemedListener {
    /**
     * Called once all stylesheet rules were applied to the tree holding this object.
     */
    void onThemed();
}
