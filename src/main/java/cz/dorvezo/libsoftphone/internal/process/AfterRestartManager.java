package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tracks services restarted by the system. Once the process settles after a restart,
 * restarted services that did not get connected are unbound.
 */
class AfterRestartManager {
	/**
	 * The observer and handler here work on the main thread, so this class is meant to be used
	 * only from the main thread.
	 */
	private static final Log LOG = PrivilegedLogProvider.createLog(AfterRestartManager.class);

	private final ServiceConnectionOwner mConnectionOwner;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final RestartedServiceRegistry mRestartedServiceRegistry;
	private final Observer<Set<ComponentName>> mRestartedServicesObserver;
	private boolean mProcessSettledAfterRestart = false;
	private final List<Runnable> mBackingServiceStartedAfterRestartListeners;

	public AfterRestartManager(final ServiceConnectionOwner connectionOwner) {
		this.mRestartedServicesObserver = this::onRestartedServicesChanged;
		this.mRestartedServiceRegistry = RestartedServiceRegistry.getInstance();
		this.mBackingServiceStartedAfterRestartListeners = new ArrayList<>();

		this.mConnectionOwner = connectionOwner;
		// observeForever must be called on the main thread, so construct this object there.
		this.mRestartedServiceRegistry.getRestartedServices().observeForever(mRestartedServicesObserver);
	}

	private void onRestartedServicesChanged(final Set<ComponentName> componentNames) {
		if (componentNames.isEmpty()) {
			LOG.warning("Bogus empty set of restarted services");
			return;
		}

		if (mProcessSettledAfterRestart) {
			LOG.warning("Service restarted after process settled: %s", ComponentNameUtil.getSimpleNameList(componentNames));
			return;
		}

		// Detaching after the first non-empty report means listeners run for that report only.
		// Later reports before settling reach no listener.
		mRestartedServiceRegistry.getRestartedServices().removeObserver(mRestartedServicesObserver);


		for (Runnable listener : mBackingServiceStartedAfterRestartListeners) {
			listener.run();
		}
	}

	/**
	 * Marks the process as settled after a restart and unbinds restarted services
	 * that are not connected. Only the first call has an effect.
	 */
	public void notifyProcessSettledAfterRestart() {
		if (mProcessSettledAfterRestart) {
			return;
		}

		mProcessSettledAfterRestart = true;

		// Listeners are dropped and the observer detached before anything is unbound, so no
		// listener runs once settling has begun.
		mBackingServiceStartedAfterRestartListeners.clear();
		mHandler.removeCallbacksAndMessages(null);
		mRestartedServiceRegistry.getRestartedServices().removeObserver(mRestartedServicesObserver);

		final Set<ComponentName> restartedServices = mRestartedServiceRegistry.getRestartedServices().getValue();
		final Set<ComponentName> bindings = mConnectionOwner.getConnectedBindings().getValue();

		// If either value is missing, nothing is unbound and the registry is not cleared. The flag
		// stays set, so later calls still do nothing.
		if (restartedServices != null && bindings != null) {
			// Keep only restarted services that are not connected
			restartedServices.removeAll(bindings);

			// For example, restarted {A, B, C} with {B} connected leaves {A, C} to unbind.
			LOG.debug("Unbinding services that are not connected after restart: " + ComponentNameUtil.getSimpleNameList(restartedServices));

			for (ComponentName name : restartedServices) {
				try {
					mConnectionOwner.unbind(name);
				} catch (Throwable t) {
					LOG.error("Failed to unbind service %s: %s",
						ComponentNameUtil.getSimpleName(name),
						t);
				}
			}

			mRestartedServiceRegistry.clearRestartedServices();

			LOG.info("Process settled after restart");
		}
	}

	/**
	 * Registers a listener run when a restarted service is reported before the process settles.
	 * Returns an already disposed handle if the process has settled.
	 */
	public Disposable registerOnBackingServiceStartedAfterRestart(Runnable listener) {
		if (mProcessSettledAfterRestart) {
			return Disposable.disposed();
		}

		Set<ComponentName> restartedServices = mRestartedServiceRegistry.getRestartedServices().getValue();
		if (restartedServices != null && !restartedServices.isEmpty()) {
			// A restart already recorded before registration is replayed by posting to the main
			// thread, so the listener runs after this method has returned its handle.
			mHandler.post(listener);
		}
		mBackingServiceStartedAfterRestartListeners.add(listener);

		return Disposable.fromRunnable(() -> {
			mHandler.removeCallbacks(listener);
			mBackingServiceStartedAfterRestartListeners.remove(listener);
		});
	}
}
