/*
 * Keeps a static list of change listeners and bridges engine account reports to them through one
 * shared engine listener. Each registration also passes that engine listener to Listeners.add, and
 * removing the last app listener detaches it. Both account-settings and registration-state reports
 * end in notifyAccountsChanged, which ignores the account id and calls every listener. The list is
 * guarded by the AccountAdapter.class monitor, the same lock the synchronized static methods take.
 */
package cz.dorvezo.settings;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells registered {@link OnAccountsChanged} listeners whenever an account's settings or state change.
 */
public class AccountAdapter {
    /** Told when an account changed. */
    public interface OnAccountsChanged {
        void accountChanged();
    }

    /**
     * Holds each listener at most once, because registration checks contains before adding.
     */
    private static final List<OnAccountsChanged> sListeners = new ArrayList<>();

    /** Forwards the engine's account reports to the listeners while any is registered. */
    private static final Object sEngineListener = new EngineListener();

    private static final class EngineListener implements Listeners.OnAccountSettingsChanged,
            Listeners.OnRegistrationStateChanged {
        @Override
        public void onAccountSettingsChanged(String accountId) {
            notifyAccountsChanged();
        }

        @Override
        public void onRegistrationStateChanged(String accountId, RegistrationState state) {
            notifyAccountsChanged();
        }
    }

    public static synchronized void addOnAccountsChangedListener(@NonNull OnAccountsChanged listener) {
        if (!sListeners.contains(listener))
            sListeners.add(listener);
        Listeners.add(sEngineListener);
    }

    public static synchronized void removeOnAccountsChangedListener(@NonNull OnAccountsChanged listener) {
        sListeners.remove(listener);
        // The engine listener is detached only once no app listener is left, so engine reports
        // stop arriving exactly when nobody would hear them.
        if (sListeners.isEmpty())
            Listeners.remove(sEngineListener);
    }

    /** Tells every listener that accounts changed. */
    public static void notifyAccountsChanged() {
        final List<OnAccountsChanged> listeners;
        synchronized (AccountAdapter.class) {
            // The list is copied under the lock and listeners run outside it. A callback may then
            // add or remove listeners without a ConcurrentModificationException, and no lock is
            // held while it runs.
            listeners = new ArrayList<>(sListeners);
        }
        for (OnAccountsChanged listener : listeners)
            listener.accountChanged();
    }
}
