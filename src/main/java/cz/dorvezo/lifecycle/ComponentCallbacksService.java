/*
 * Forwards application component callbacks to weakly held listeners. Each event first takes a
 * snapshot through live(), which under the lock also prunes references whose objects were
 * collected. Listeners are then called outside the lock, so one registered during dispatch does
 * not disturb the iteration and gets only later events.
 */
package cz.dorvezo.lifecycle;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Passes the application's component callbacks (configuration changes, low memory) on to objects
 * held only weakly, so a registered object can go away without unregistering.
 */
public class ComponentCallbacksService implements ComponentCallbacks2 {

    private final List<WeakReference<ComponentCallbacks>> mCallbacks = new ArrayList<>();

    /**
     * Adds a callback held by a weak reference.
     */
    public synchronized void addWeakCallback(ComponentCallbacks callback) {
        // Duplicates are not checked: adding the same object twice makes it receive each event
        // twice.
        mCallbacks.add(new WeakReference<>(callback));
    }

    private synchronized List<ComponentCallbacks> live() {
        List<ComponentCallbacks> result = new ArrayList<>();
        for (Iterator<WeakReference<ComponentCallbacks>> it = mCallbacks.iterator(); it.hasNext(); ) {
            ComponentCallbacks callback = it.next().get();
            if (callback == null) {
                // Removing through the iterator prunes collected entries while the list is being
                // walked.
                it.remove();
            } else {
                result.add(callback);
            }
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        for (ComponentCallbacks callback : live()) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        for (ComponentCallbacks callback : live()) {
            callback.onLowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (ComponentCallbacks callback : live()) {
            // Listeners that only implement ComponentCallbacks have no trim hook, so they are
            // skipped here.
            if (callback instanceof ComponentCallbacks2) {
                ((ComponentCallbacks2) callback).onTrimMemory(level);
            }
        }
    }
}
