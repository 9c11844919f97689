package cz.dorvezo.ali.support;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects resources to close them together. {@link #close()} closes them in reverse order of
 * adding and empties the list, which can then be used again.
 */
public class AutoCloseableList implements AutoCloseable {
    private static final Log LOG = new Log(AutoCloseableList.class);

    private final List<AutoCloseable> mItems = new ArrayList<>();

    public AutoCloseableList() {
    }

    /**
     * Adds a resource to close later; null is ignored.
     *
     * @return the same resource, for use in an expression.
     */
    @Nullable
    public synchronized <T extends AutoCloseable> T add(@Nullable T item) {
        if (item != null) {
            mItems.add(item);
        }
        return item;
    }

    /**
     * Closes every resource added since the last close, newest first. A failing close is logged
     * and the rest are still closed.
     */
    @Override
    public synchronized void close() {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            try {
                mItems.get(i).close();
            } catch (Exception e) {
                LOG.warning("Failed to close %s: %s", mItems.get(i), e);
            }
        }
        mItems.clear();
    }
}
