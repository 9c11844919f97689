package cz.dorvezo.libsoftphone.internal.process;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

/**
 * The base of SDK services kept in the foreground by {@link ServiceConnectionOwner}, and the
 * binder they return.
 */
public final class ServiceBundle {
    private static final String EXTRA_RESTART_POLICY = "cz.dorvezo.libsoftphone.extra.RESTART_POLICY";

    private ServiceBundle() {
    }

    /**
     * Gives the bound service object to the binding side (same process only).
     */
    public static class ServiceBinder extends Binder {
        private final ServiceBase mInstance;

        public ServiceBinder(@NonNull ServiceBase instance) {
            mInstance = instance;
        }

        @NonNull
        public ServiceBase getInstance() {
            return mInstance;
        }
    }

    /**
     * A started and bound service. Its restart policy comes in the start intent; a service that
     * the system starts again (null intent) is reported to {@link RestartedServiceRegistry}.
     */
    public abstract static class ServiceBase extends Service {
        private final Log LOG = PrivilegedLogProvider.createLog(getClass());
        private final ServiceBinder mBinder = new ServiceBinder(this);
        private ServiceRestartPolicy mRestartPolicy = ServiceRestartPolicy.NoRestart;

        /**
         * Puts the restart policy into the service intent.
         */
        public static void updateIntentWithExtras(@NonNull Intent intent, @NonNull ServiceRestartPolicy restartPolicy) {
            intent.putExtra(EXTRA_RESTART_POLICY, restartPolicy.name());
        }

        @Override
        public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
            if (intent == null) {
                // Only a sticky service is started again with a null intent.
                LOG.info("Restarted by the system");
                mRestartPolicy = ServiceRestartPolicy.AttemptRestart;
                RestartedServiceRegistry.getInstance().addRestartedService(new ComponentName(this, getClass()));
            } else {
                mRestartPolicy = readPolicy(intent);
            }
            return mRestartPolicy == ServiceRestartPolicy.AttemptRestart ? START_STICKY : START_NOT_STICKY;
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }

        private static ServiceRestartPolicy readPolicy(Intent intent) {
            String name = intent.getStringExtra(EXTRA_RESTART_POLICY);
            if (name == null) {
                return ServiceRestartPolicy.NoRestart;
            }
            try {
                return ServiceRestartPolicy.valueOf(name);
            } catch (IllegalArgumentException e) {
                return ServiceRestartPolicy.NoRestart;
            }
        }
    }
}
