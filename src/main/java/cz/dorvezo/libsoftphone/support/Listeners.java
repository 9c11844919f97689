package cz.dorvezo.libsoftphone.support;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The listener interfaces through which the engine reports what happens (registration, calls,
 * settings, contacts, ...), and the registry that delivers those reports.
 * <p>
 * An object implements any number of the nested interfaces and is added with {@link #add(Object)}
 * (the app does it through its SDK listeners service); it then gets every callback of each
 * interface it implements until {@link #remove(Object)}. The engine side reports through
 * {@link #dispatch(Class, Consumer)}. Callbacks run on the main thread: a report made on another
 * thread is posted to the main looper.
 */
public final class Listeners {
    private static final Log LOG = new Log(Listeners.class);

    private static final List<Object> sListeners = new CopyOnWriteArrayList<>();

    private Listeners() {
    }

    /**
     * Adds a listener; adding the same object twice keeps one registration.
     */
    public static void add(@NonNull Object listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Removes a listener; unknown objects are ignored.
     */
    public static void remove(@NonNull Object listener) {
        sListeners.remove(listener);
    }

    public static boolean isRegistered(@NonNull Object listener) {
        return sListeners.contains(listener);
    }

    /**
     * Delivers one report to every registered listener that implements {@code type}, in the order
     * they were added. A listener that throws is logged and the others still get the report.
     */
    @JNI
    public static <T> void dispatch(@NonNull Class<T> type, @NonNull Consumer<T> callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> dispatch(type, callback));
            return;
        }
        dispatchNow(type, callback);
    }

    /**
     * Like {@link #dispatch(Class, Consumer)}, but always runs on the calling thread.
     */
    public static <T> void dispatchNow(@NonNull Class<T> type, @NonNull Consumer<T> callback) {
        final List<T> targets = new ArrayList<>();
        for (Object listener : sListeners) {
            if (type.isInstance(listener)) {
                targets.add(type.cast(listener));
            }
        }
        for (T target : targets) {
            try {
                callback.accept(target);
            } catch (RuntimeException e) {
                LOG.error("Listener %s failed on %s: %s", target, type.getSimpleName(), e);
            }
        }
    }

    /**
     * Forgets every listener (used when the SDK is torn down).
     */
    public static void clear() {
        sListeners.clear();
    }

    public interface OnSettingsChanged {
        /**
         * Some preferences changed; the changed keys answer true to hasChanged() during this call.
         */
        void onSettingsChanged();
    }

    public interface OnAccountSettingsChanged {
        void onAccountSettingsChanged(String accountId);
    }

    public interface OnRegistrationStateChanged {
        void onRegistrationStateChanged(String accountId, RegistrationState state);
    }

    public interface OnBalance {
        void onBalance(String accountId, Balance.Record balance);
    }

    public interface OnNetworkChangeDetected {
        void onNetworkChangeDetected(Network network);
    }

    public interface OnCallStateChanged {
        void onCallStateChanged(CallEvent event, Call.State state);
    }

    public interface OnCallHoldStateChanged {
        void onCallHoldStateChanged(CallEvent event, Call.HoldStates states);
    }

    /**
     * The set of calls or their grouping into conferences changed.
     */
    public interface OnCallRepositoryChanged {
        void onCallRepositoryChanged();
    }

    /**
     * Events were added, changed or removed in the history (e.g. a message arrived or was sent).
     */
    public interface OnEventsChanged {
        void onEventsChanged();
    }

    /**
     * A busy lamp (dialog) subscription of the account reported a new state.
     */
    public interface OnDialogEvent {
        void onDialogEvent(String accountId);
    }

    public interface OnContactsChanged {
        void onContactsChanged(ContactSource source);
    }

    public interface OnContactSourceStateChanged {
        void onContactSourceStateChanged(ContactSource source);
    }

    public interface OnContactSourceLoginStateChanged {
        void onContactSourceLoginStateChanged(ContactSource source);
    }

    public interface OnContactsAvatarsLoaded {
        void onContactsAvatarsLoaded();
    }
}
