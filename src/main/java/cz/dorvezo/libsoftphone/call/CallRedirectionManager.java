package cz.dorvezo.libsoftphone.call;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

/**
 * Holds a call dialled in the system dialer while the app decides whether to take it over (e.g.
 * place it through SIP). The system side (a call redirection service) assigns the call as the
 * source; the app then either redirects it or cancels the redirect.
 */
public interface CallRedirectionManager {
    /**
     * The system side of a held-back call.
     */
    interface RedirectSource {
        /** Lets the system place the call as dialled. */
        void placeCallUnmodified();

        /** Cancels the system call (the app places it itself). */
        void cancelCall();
    }

    @NonNull
    RedirectState getState();

    /**
     * The state, updated on the main thread.
     */
    @NonNull
    LiveData<RedirectState> getStateLiveData();

    /**
     * The number of the held-back call, null when none waits.
     */
    @Nullable
    Uri getSourceHandle();

    /**
     * Holds back a dialled call. A call still waiting is let through first.
     */
    void assignSource(@NonNull Uri handle, @NonNull RedirectSource source);

    /**
     * The app takes the waiting call over: the system call is cancelled.
     */
    void redirect();

    /**
     * The waiting call goes on in the system as dialled. Does nothing when none waits.
     */
    void cancelRedirect();
}
