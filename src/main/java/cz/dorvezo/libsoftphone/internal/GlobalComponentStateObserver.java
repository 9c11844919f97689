package cz.dorvezo.libsoftphone.internal;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of components doing work that must not be cut short (e.g. the provisioning
 * download). Each registration stays active until its {@link Completed} handle completes.
 */
public final class GlobalComponentStateObserver {
    private static final Log LOG = new Log(GlobalComponentStateObserver.class);
    private static final GlobalComponentStateObserver INSTANCE = new GlobalComponentStateObserver();

    private final List<Registration> mActive = new ArrayList<>();

    private GlobalComponentStateObserver() {
    }

    public static GlobalComponentStateObserver getInstance() {
        return INSTANCE;
    }

    /**
     * Handle to one registration. {@link #complete()} may be called any number of times; only the
     * first has an effect.
     */
    public interface Completed {
        void complete();

        /**
         * A handle that is already completed.
         */
        @NonNull
        static Completed empty() {
            return EmptyCompleted.INSTANCE;
        }
    }

    private static final class EmptyCompleted implements Completed {
        static final EmptyCompleted INSTANCE = new EmptyCompleted();

        @Override
        public void complete() {
        }
    }

    private final class Registration implements Completed {
        private final Class<?> mComponent;
        private final AtomicBoolean mCompleted = new AtomicBoolean();

        Registration(Class<?> component) {
            mComponent = component;
        }

        @Override
        public void complete() {
            if (mCompleted.compareAndSet(false, true)) {
                unregister(this);
            }
        }
    }

    /**
     * Marks the component as busy until the returned handle completes. A component may be
     * registered more than once; each handle counts on its own.
     */
    @NonNull
    public Completed registerComponent(@NonNull Class<?> component) {
        Registration registration = new Registration(component);
        synchronized (mActive) {
            mActive.add(registration);
            LOG.debug("Component %s started, %d active", component.getSimpleName(), mActive.size());
        }
        return registration;
    }

    private void unregister(Registration registration) {
        synchronized (mActive) {
            mActive.remove(registration);
            LOG.debug("Component %s completed, %d active", registration.mComponent.getSimpleName(), mActive.size());
        }
    }
}
