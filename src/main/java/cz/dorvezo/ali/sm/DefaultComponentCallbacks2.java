/*
 * Lets an implementer override only the callbacks it needs, because each of the three has an empty
 * default body.
 */
package cz.dorvezo.ali.sm;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

/**
 * {@link ComponentCallbacks2} whose callbacks do nothing unless overridden.
 */
public interface DefaultComponentCallbacks2 extends ComponentCallbacks2 {
    /**
     * Every trim level is ignored by default.
     */
    @Override
    default void onTrimMemory(int level) {
    }

    @Override
    default void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    default void onLowMemory() {
    }
}
