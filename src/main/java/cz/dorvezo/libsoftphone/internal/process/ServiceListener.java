package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Outcome of binding SDK services, see {@link ServiceConnectionOwner}.
 */
public interface ServiceListener {
    /**
     * The service could not be started, bound or put into the foreground.
     *
     * @param throwable the cause, if one was thrown
     */
    void onFailedBind(@NonNull ComponentName component, @Nullable Throwable throwable);

    /**
     * The service is connected and in the foreground.
     */
    void onSuccessfulBind(@NonNull ComponentName component);

    /**
     * The service was unbound and stopped.
     */
    void onUnbind(@NonNull ComponentName component);
}
