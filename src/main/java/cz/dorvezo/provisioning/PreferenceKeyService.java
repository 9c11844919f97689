package cz.dorvezo.provisioning;

import java.util.Set;
import java.util.function.Consumer;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Preferences;

/**
 * Notifies about changes of single preference keys.
 */
public interface PreferenceKeyService {

    /**
     * Calls the consumer with the new value each time the key changes, until disposed.
     */
    <T> Disposable onKeyChanged(Preferences.ROKey<T> key, Consumer<T> consumer);

    /**
     * Runs the action once per settings update in which any of the keys changed, until disposed.
     */
    Disposable onKeysChanged(Set<? extends Preferences.ROKey> keys, Runnable action);
}
