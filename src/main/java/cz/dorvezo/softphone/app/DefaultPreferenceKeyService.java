/*
 * Turns engine settings reports into per-key callbacks. Each subscription registers its own
 * OnSettingsChanged listener, which checks hasChanged on its keys while the report runs. The
 * returned Disposable removes that listener, so watching lasts until the caller disposes it.
 */
package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.PreferenceKeyService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Watches preference keys through the engine's settings reports: a key counts as changed while
 * the report that includes it runs ({@link Preferences.ROKey#hasChanged()}).
 */
public class DefaultPreferenceKeyService implements PreferenceKeyService {
    @Override
    public <T> Disposable onKeyChanged(@NonNull Preferences.ROKey<T> key, @NonNull Consumer<T> consumer) {
        return watch(() -> {
            // The new value is read only when this key is among the changed ones; other reports
            // pass silently.
            if (key.hasChanged())
                consumer.accept(key.get());
        });
    }

    @Override
    public Disposable onKeysChanged(@NonNull Set<? extends Preferences.ROKey> keys, @NonNull Runnable action) {
        final List<Preferences.ROKey<?>> watched = new ArrayList<>();
        for (Object key : keys)
            watched.add((Preferences.ROKey<?>) key);
        return watch(() -> {
            for (Preferences.ROKey<?> key : watched) {
                if (key.hasChanged()) {
                    action.run();
                    // Returns after the first changed key, so the action runs once per report even
                    // when several watched keys changed.
                    return;
                }
            }
        });
    }

    private static Disposable watch(@NonNull Runnable onSettingsChanged) {
        // Each subscription gets its own listener object, so disposing one leaves the others
        // registered.
        final Listeners.OnSettingsChanged listener = onSettingsChanged::run;
        Listeners.add(listener);
        return Disposable.fromRunnable(() -> Listeners.remove(listener));
    }
}
