/*
 * Starts and binds services by ComponentName, puts each one into the foreground with
 * NotificationOwner's current notification once it connects, and tracks which ones are connected.
 * bind starts the service and then binds it with a per-component BaseServiceConnection kept in
 * mConnectionMap. The connection callback calls startForeground; on success it adds the component
 * to mConnectedBindings and republishes that set through mLiveBindings, which AfterRestartManager
 * reads. unbind removes the component from both collections, then unbinds and stops the service.
 * Observers set up in the constructor re-post notification changes and rebind services reported as
 * restarted. Registered ServiceListeners are told of successful binds, failed binds and unbinds.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.jetbrains.annotations.NotNull;

import cz.dorvezo.ali.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ServiceConnectionOwner {
	private static final Log LOG = PrivilegedLogProvider.createLog(ServiceConnectionOwner.class);

	@NonNull private final Context mContext;
	@NonNull private final NotificationOwner mNotificationOwner;
	/**
	 * After the first dispatch, the published value is the mConnectedBindings instance itself, not
	 * a copy, so readers see later changes to it even before the next publish.
	 */
	@NonNull private final MutableLiveData<Set<ComponentName>> mLiveBindings = new MutableLiveData<>(new HashSet<>());
	@NonNull private final Set<ComponentName> mConnectedBindings = new HashSet<>();
	/**
	 * Holds a connection from bind until unbind or failure, so it may include components that are
	 * still connecting; mConnectedBindings only has those whose startForeground succeeded.
	 */
	@NonNull private final Map<ComponentName, BaseServiceConnection> mConnectionMap = new HashMap<>();
	/**
	 * Insertion order fixes the order listeners are called in, and registering the same listener
	 * twice has no effect.
	 */
	@NonNull private final Set<ServiceListener> mServiceListeners = new LinkedHashSet<>();

	public ServiceConnectionOwner(
		@NotNull Context context,
		@NotNull NotificationOwner notificationOwner
	) {
		RestartedServiceRegistry restartedServiceRegistry = RestartedServiceRegistry.getInstance();
		this.mContext = context;
		this.mNotificationOwner = notificationOwner;

		// Re-post the notification when it changes while any service is connected
		mNotificationOwner.getNotification().observeForever(info -> {
			// The notification is re-posted only while some service is connected, because only
			// then is one in the foreground showing it.
			if (!mConnectedBindings.isEmpty()) {
				mNotificationOwner.notify(info.getNotification());
			}
		});

		// Rebind services that have been restarted and not connected after restart
		restartedServiceRegistry.getRestartedServices().observeForever((components -> {
			// Components already connected are skipped. Each failure is caught and logged, so one
			// bad component does not stop the remaining ones from rebinding.
			for (ComponentName component : components) {
				if (mConnectedBindings.contains(component)) {
					continue;
				}

				LOG.info("Rebinding service %s after restart", ComponentNameUtil.getSimpleName(component));
				try {
					bind(component, ServiceRestartPolicy.AttemptRestart);
				} catch (Throwable t) {
					LOG.warning("Failed to bind restarted service %s, reason: %s", ComponentNameUtil.getSimpleName(component), t);
				}
			}
		}));
	}

	/**
	 * All components that the service manager keeps connected.
	 */
	@NonNull
	public LiveData<Set<ComponentName>> getConnectedBindings() {
		return mLiveBindings;
	}

	/**
	 * Starts and binds the given service. Once connected, the service is put into the foreground
	 * with the current notification.
	 *
	 * @param restartPolicy put into the service intent extras
	 * @throws Throwable if starting or binding the service fails
	 */
	public boolean bind(
        @NotNull ComponentName component,
        @NotNull ServiceRestartPolicy restartPolicy
    ) throws Throwable {
		// Publishes the fallback notification early so that onServiceConnected finds one ready
		// when the service connects.
		NotificationOwner.NotificationInfo notification = mNotificationOwner.getNotification().getValue();
		if (notification == null) {
			LOG.warning("Attempted to start service without a valid notification, fixing...");
			mNotificationOwner.setNotification(null);
		}
		// Reuses the component's existing connection, so the map keeps one ServiceConnection per
		// component and unbind releases the one actually registered.
		BaseServiceConnection connection = mConnectionMap.get(component);
		if (connection == null) {
			connection = new BaseServiceConnection();
			mConnectionMap.put(component, connection);
		}
		boolean worked = false;
		Throwable throwable = null;

		try {
			worked = bindService(component, restartPolicy, connection);
		} catch (Throwable t) {
			throwable = t;
		}

		// worked is false both when bindService returned false and when it threw. Listeners get a
		// null throwable in the first case. The throwable is rethrown only after the map entry is
		// removed and listeners are told.
		if (!worked) {
			LOG.debug("Failed to bind service " + ComponentNameUtil.getSimpleName(component));
			mConnectionMap.remove(component);

			final Throwable finalThrowable = throwable;
			dispatchListeners(listener -> listener.onFailedBind(component, finalThrowable));
		} else {
			LOG.debug("Bound service " + ComponentNameUtil.getSimpleName(component));
		}
		if (throwable != null) {
			throw throwable;
		}
		return worked;
	}

	private class BaseServiceConnection implements ServiceConnection {
		/**
		 * Puts the connected service into the foreground, or unbinds it if that fails.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LOG.debug("Service connected: " + ComponentNameUtil.getSimpleName(name));
			final NotificationOwner.NotificationInfo notification = getValidNotificationInfo();

			// Relies on the binder being a ServiceBundle.ServiceBinder, which is how this side
			// reaches the service object to call startForeground.
			final ServiceBundle.ServiceBase serviceBase = ((ServiceBundle.ServiceBinder)service).getInstance();
			try {
				// Ensure there is a notification for the service
				serviceBase.startForeground(notification.getId(), notification.getNotification());
			} catch (Throwable t) {
				// Fail the service start
				LOG.warning("Failed to start foreground service for %s, reason: %s", ComponentNameUtil.getSimpleName(name), t);
				// The entry may already be gone if unbind ran first; in that case only the
				// listeners are notified.
				final BaseServiceConnection connection = mConnectionMap.get(name);
				if (connection != null) {
					mConnectionMap.remove(name);
					unbindComponent(name, connection);
				}
				dispatchListeners(listener -> listener.onFailedBind(name, t));
				return;
			}

			// Added only after startForeground succeeds, so the published set lists services that
			// are running in the foreground.
			mConnectedBindings.add(name);
			dispatch();
			dispatchListeners(listener -> listener.onSuccessfulBind(name));
		}

		/**
		 * Drops the component from the connected bindings and re-publishes them. The connection
		 * stays registered until unbind.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LOG.debug("Service disconnected: " + ComponentNameUtil.getSimpleName(name));
			mConnectedBindings.remove(name);
			dispatch();
		}

		@Override
		public void onBindingDied(ComponentName name) {
			LOG.error("Binding died for " + ComponentNameUtil.getSimpleName(name));
		}

		@Override
		public void onNullBinding(ComponentName name) {
			LOG.bug("Null binding for " + ComponentNameUtil.getSimpleName(name));
		}

		private void dispatch() {
			// setValue notifies observers even though the set object is the same one each time.
			mLiveBindings.setValue(mConnectedBindings);
		}

		@NonNull
		private NotificationOwner.NotificationInfo getValidNotificationInfo() {
			NotificationOwner.NotificationInfo notification = mNotificationOwner.getNotification().getValue();
			if (notification == null) {
				notification = mNotificationOwner.setNotification(null);
			}
			return notification;
		}
	}

	/**
	 * @see #bind(ComponentName, ServiceRestartPolicy)
	 */
	public void unbind(@NonNull ComponentName component) {
		// connection is null for a component that was never bound; unbindService then skips
		// unbinding and only stops the service, and listeners still get onUnbind.
		ServiceConnection connection = mConnectionMap.get(component);
		mConnectedBindings.remove(component);
		mConnectionMap.remove(component);
		mLiveBindings.setValue(mConnectedBindings);

		unbindComponent(component, connection);

		LOG.debug("Unbound service " + ComponentNameUtil.getSimpleName(component));
		dispatchListeners(listener -> listener.onUnbind(component));
	}

	public boolean anyBound() {
		return !mConnectedBindings.isEmpty();
	}

	private boolean bindService(
        @NotNull ComponentName component,
        @NotNull ServiceRestartPolicy restartPolicy,
        ServiceConnection connection
    ) {
		final Intent intent = buildIntentWithRestartPolicy(component, restartPolicy);

		try {
			// startService returns null when no matching service exists; binding is not attempted
			// in that case.
			ComponentName name = mContext.startService(intent);
			if (name == null) {
				return false;
			}

			// A failed bind also undoes the start, so no started service is left running without a
			// connection.
			if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				unbindService(intent, connection);
				return false;
			}
		} catch (Throwable e) {
			// Don't leave dangling service
			unbindService(intent, connection);
			throw e;
		}

		return true;
	}

	/**
	 * Unbinding and stopping are tried separately, each logging its own exception, so stopService
	 * still runs when unbinding fails.
	 */
	private void unbindService(Intent intent, ServiceConnection connection) {
		if (connection != null) {
			try {
				mContext.unbindService(connection);
			} catch (Exception e) {
				LOG.warning("Failed to unbind service, reason: %s", e);
			}
		}
		try {
			mContext.stopService(intent);
		} catch (Exception e) {
			LOG.warning("Failed to stop service, reason: %s", e);
		}
	}

	private void unbindComponent(ComponentName component, ServiceConnection connection) {
		// Stopping needs only the component, so the restart-policy extras are left out.
		final Intent intent = buildIntentWithoutRestartPolicy(component);
		unbindService(intent, connection);
	}

	public void registerListener(@NonNull ServiceListener listener) {
		mServiceListeners.add(listener);
	}

	public void unregisterListener(@NonNull ServiceListener listener) {
		mServiceListeners.remove(listener);
	}

	private void dispatchListeners(@NonNull final Consumer<ServiceListener> callback) {
		// Each listener is called inside its own try, so one throwing listener does not stop the
		// others from being called.
		for (ServiceListener listener : mServiceListeners) {
			try {
				callback.accept(listener);
			} catch (Throwable t) {
				LOG.debug("Listener " + listener.toString() + " failed for onFailedBind: %s", t);
			}
		}
	}

	@NonNull
	private Intent buildIntentWithoutRestartPolicy(@NonNull ComponentName component) {
		final Intent intent = new Intent();
		intent.setComponent(component);

		return intent;
	}

	@NonNull
	private Intent buildIntentWithRestartPolicy(
        @NonNull ComponentName component,
        @NonNull ServiceRestartPolicy restartPolicy
    ) {
		final Intent intent = new Intent();
		intent.setComponent(component);
		// Writes the restart policy into the intent extras for the started service to read.
		ServiceBundle.ServiceBase.updateIntentWithExtras(intent, restartPolicy);

		return intent;
	}
}
