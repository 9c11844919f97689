package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.R;

import java.util.Set;

/**
 * Keeps SDK services running in the foreground: owns the ongoing notification, the service
 * bindings and the handling of services restarted by the system. Create it once, on the main
 * thread.
 */
public final class ProcessServiceManager {
    private static final Log LOG = PrivilegedLogProvider.createLog(ProcessServiceManager.class);

    /** Id of the ongoing notification. */
    public static final int DEFAULT_NOTIFICATION_ID = 0x5d0f;
    /** Channel of the fallback ongoing notification. */
    public static final String DEFAULT_CHANNEL_ID = "sdk_services";

    private static ProcessServiceManager sInstance;

    private final NotificationOwner mNotificationOwner;
    private final ServiceConnectionOwner mConnectionOwner;
    private final AfterRestartManager mAfterRestartManager;

    @MainThread
    public ProcessServiceManager(@NonNull Context context, @NonNull NotificationDefaultsProvider defaults) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
        mNotificationOwner = new NotificationOwner(appContext, notificationManager, defaults);
        mConnectionOwner = new ServiceConnectionOwner(appContext, mNotificationOwner);
        mAfterRestartManager = new AfterRestartManager(mConnectionOwner);
    }

    /**
     * The shared manager, created on first use with the default notification id and channel.
     */
    @MainThread
    @NonNull
    public static synchronized ProcessServiceManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            final CharSequence channelName = context.getText(R.string.sdk_services_channel_name);
            sInstance = new ProcessServiceManager(context, new NotificationDefaultsProvider() {
                @Override
                public int getNotificationId() {
                    return DEFAULT_NOTIFICATION_ID;
                }

                @NonNull
                @Override
                public String getChannelId() {
                    return DEFAULT_CHANNEL_ID;
                }

                @NonNull
                @Override
                public CharSequence getChannelName() {
                    return channelName;
                }
            });
        }
        return sInstance;
    }

    /**
     * Sets the ongoing notification; null falls back to an empty one on the default channel.
     */
    @MainThread
    public void setNotification(@Nullable Notification notification) {
        mNotificationOwner.setNotification(notification);
    }

    /**
     * Starts and binds the service, which then goes into the foreground. Failures are logged and
     * reported to the listeners.
     */
    @MainThread
    public boolean bind(@NonNull ComponentName component, @NonNull ServiceRestartPolicy restartPolicy) {
        try {
            return mConnectionOwner.bind(component, restartPolicy);
        } catch (Throwable t) {
            LOG.error("Failed to bind %s: %s", ComponentNameUtil.getSimpleName(component), t);
            return false;
        }
    }

    @MainThread
    public void unbind(@NonNull ComponentName component) {
        mConnectionOwner.unbind(component);
    }

    @NonNull
    public LiveData<Set<ComponentName>> getConnectedBindings() {
        return mConnectionOwner.getConnectedBindings();
    }

    /**
     * Called once the app has done its start-up after a restart: restarted services that nobody
     * bound again are stopped.
     */
    @MainThread
    public void notifyProcessSettledAfterRestart() {
        mAfterRestartManager.notifyProcessSettledAfterRestart();
    }

    /**
     * Runs the listener when a service restarted by the system is reported before the process
     * settles.
     */
    @MainThread
    @NonNull
    public Disposable registerOnBackingServiceStartedAfterRestart(@NonNull Runnable listener) {
        return mAfterRestartManager.registerOnBackingServiceStartedAfterRestart(listener);
    }
}
