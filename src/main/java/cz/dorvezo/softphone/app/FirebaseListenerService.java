package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;

/**
 * The SDK listener registry of the softphone: a registered object gets the engine's reports of
 * every {@link Listeners} interface it implements until its handle is disposed.
 */
public class FirebaseListenerService implements SDKListenersService {
    @Override
    public Disposable register(@NonNull Object listener) {
        Listeners.add(listener);
        return Disposable.fromRunnable(() -> Listeners.remove(listener));
    }
}
