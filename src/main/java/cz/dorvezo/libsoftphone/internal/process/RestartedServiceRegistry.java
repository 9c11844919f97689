package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Records SDK services that the system started again after killing the process. Each published
 * value is a new mutable set, so readers may change their copy.
 */
public final class RestartedServiceRegistry {
    private static final Log LOG = PrivilegedLogProvider.createLog(RestartedServiceRegistry.class);
    private static final RestartedServiceRegistry INSTANCE = new RestartedServiceRegistry();

    /** No value until the first restart is recorded. */
    private final MutableLiveData<Set<ComponentName>> mRestartedServices = new MutableLiveData<>();
    private final Set<ComponentName> mRecorded = new HashSet<>();

    private RestartedServiceRegistry() {
    }

    public static RestartedServiceRegistry getInstance() {
        return INSTANCE;
    }

    @NonNull
    public LiveData<Set<ComponentName>> getRestartedServices() {
        return mRestartedServices;
    }

    /**
     * Adds a service that the system restarted. Observers are told on the main thread.
     */
    public void addRestartedService(@NonNull ComponentName component) {
        runOnMain(() -> {
            mRecorded.add(component);
            LOG.info("Service restarted by the system: %s", ComponentNameUtil.getSimpleName(component));
            mRestartedServices.setValue(new HashSet<>(mRecorded));
        });
    }

    /**
     * Forgets every recorded restart and publishes an empty set.
     */
    public void clearRestartedServices() {
        runOnMain(() -> {
            mRecorded.clear();
            mRestartedServices.setValue(new HashSet<>());
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            AndroidUtil.handler.post(runnable);
        }
    }
}
