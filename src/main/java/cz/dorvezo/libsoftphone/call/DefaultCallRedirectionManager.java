package cz.dorvezo.libsoftphone.call;

import androidx.annotation.NonNull;

/**
 * In-memory {@link CallRedirectionManager}; nothing holds a call back, so it stays
 * {@link RedirectState#Idle}.
 */
public class DefaultCallRedirectionManager implements CallRedirectionManager {

    @NonNull
    @Override
    public RedirectState getState() {
        return RedirectState.Idle;
    }

    @Override
    public void cancelRedirect() {
    }
}
