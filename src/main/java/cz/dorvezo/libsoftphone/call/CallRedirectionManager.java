package cz.dorvezo.libsoftphone.call;

import androidx.annotation.NonNull;

/**
 * Holds a call dialled in the system dialer while the app decides whether to take it over (e.g.
 * place it through SIP).
 */
public interface CallRedirectionManager {
    @NonNull
    RedirectState getState();

    /**
     * The waiting call goes on in the system as dialled. Does nothing when none waits.
     */
    void cancelRedirect();
}
