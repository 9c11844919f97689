/*
 * Holds the one notification that foreground services are started with and publishes it as
 * LiveData. setNotification checks the given notification and swaps in a minimal one when it is
 * null, lacks a small icon (API 23+) or lacks a channel id (API 26+). Accepted notifications get
 * ongoing and foreground flags added. It then creates the default low-importance channel if the
 * notification uses that channel's id, or deletes that channel otherwise, and finally publishes
 * the result. Every info built here carries the provider's notification id, the same id that
 * notify posts under.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.jetbrains.annotations.NotNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.R;

import java.util.Objects;

/**
 * Creates or removes the default notification channel, keeps track of and dispatches
 * notifications.
 */
final class NotificationOwner {
	private static final Log LOG = PrivilegedLogProvider.createLog(NotificationOwner.class);

	/**
	 * Pairs a foreground notification id with its Notification; of() throws NullPointerException
	 * when either is null.
	 */
	public interface NotificationInfo {
		@NonNull
		Notification getNotification();
		@NonNull
		Integer getId();

		static NotificationInfo of(@NonNull Integer id, @NonNull Notification notification) {
			Objects.requireNonNull(id, "id is null");
			Objects.requireNonNull(notification, "notification is null");

			return new NotificationInfo() {
				@NonNull
				@Override
				public Notification getNotification() {
					return notification;
				}

				@NonNull
				@Override
				public Integer getId() {
					return id;
				}
			};
		}
	}

	@SuppressWarnings("FieldCanBeLocal")
	private final Context mContext;
	private final NotificationManager mNotificationManager;
	/**
	 * Holds no value until the first setNotification, so getValue() returns null before then;
	 * ServiceConnectionOwner checks for this and calls setNotification(null) to get the fallback.
	 */
	private final MutableLiveData<NotificationInfo> mNotification = new MutableLiveData<>();
	private final NotificationDefaultsProvider mNotificationDefaultsProvider;

	public NotificationOwner(
		@NotNull Context context,
		@NotNull NotificationManager notificationManager,
		@NotNull NotificationDefaultsProvider notificationDefaultsProvider
	) {
		this.mContext = context;
		this.mNotificationManager = notificationManager;
		this.mNotificationDefaultsProvider = notificationDefaultsProvider;
	}

	/**
	 * Validates the notification (falling back to an empty one), creates or removes the default
	 * channel accordingly and publishes the result.
	 */
	@NotNull @NonNull
	public NotificationInfo setNotification(@Nullable final Notification notification) {
		final NotificationInfo validated = getValidNotification(notification);
		LOG.debug("Setting notification: %s", validated.getId());
		syncChannel(validated.getNotification());
		// setValue must run on the main thread, and observers run synchronously inside it, so
		// ServiceConnectionOwner re-posts the new notification before this method returns.
		mNotification.setValue(validated);
		return validated;
	}

	@NotNull @NonNull
	public LiveData<NotificationInfo> getNotification() {
		return mNotification;
	}

	public void notify(@NotNull @NonNull Notification notification) {
		// Uses the provider's id, the same id createInfo attaches, so this replaces the
		// notification a service put in the foreground with an info from this class.
		mNotificationManager.notify(mNotificationDefaultsProvider.getNotificationId(), notification);
	}

	@NonNull
	private NotificationInfo getValidNotification(@Nullable final Notification notification) {
		if (notification == null) {
			return createInfo(buildEmptyNotification());
		}

		// getSmallIcon only exists from API 23, which is why the check is gated; older versions
		// skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notification.getSmallIcon() == null) {
			LOG.error("Cannot fire notification without a small icon");
			return createInfo(buildEmptyNotification());
		}

		// From API 26 a notification without a channel cannot be shown, so it is replaced rather
		// than published.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification.getChannelId() == null) {
			LOG.error("Cannot fire notification without a channel id");
			return createInfo(buildEmptyNotification());
		}

		// Ongoing, alerts only once, cannot be cleared, marked as a foreground service
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR
			| Notification.FLAG_FOREGROUND_SERVICE;
		// The flags above were set on the caller's own Notification object, not on a copy.
		return createInfo(notification);
	}

	private void syncChannel(@NotNull Notification notification) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The fallback from buildEmptyNotification is built on the default channel id, so it
			// always leads to creation. A valid caller notification on another channel, for
			// example "calls" when the default is "service", deletes the default channel.
			if (mNotificationDefaultsProvider.getChannelId().equals(notification.getChannelId())) {
				createDefaultNotificationChannel();
			} else {
				removeDefaultNotificationChannel();
			}
		}
	}

	private void createDefaultNotificationChannel() {
		// Low importance with lights, vibration, sound and badge turned off keeps the permanent
		// notification silent.
		final NotificationChannel channel = new NotificationChannel(
			mNotificationDefaultsProvider.getChannelId(),
			mNotificationDefaultsProvider.getChannelName(),
			NotificationManager.IMPORTANCE_LOW);
		channel.enableLights(false);
		channel.enableVibration(false);
		channel.setSound(null, null);
		channel.setShowBadge(false);
		LOG.debug("Creating default notification channel: %s", mNotificationDefaultsProvider.getChannelId());
		mNotificationManager.createNotificationChannel(channel);
	}

	private void removeDefaultNotificationChannel() {
		LOG.debug("Removing default notification channel: %s", mNotificationDefaultsProvider.getChannelId());
		mNotificationManager.deleteNotificationChannel(mNotificationDefaultsProvider.getChannelId());
	}

	@NotNull
	private NotificationInfo createInfo(@NotNull Notification notification) {
		// The id comes from the provider no matter which notification is wrapped, so fallback and
		// caller notifications share one id.
		return NotificationInfo.of(mNotificationDefaultsProvider.getNotificationId(), notification);
	}

	@NotNull
	private Notification buildEmptyNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The Builder(Context, String) constructor exists only from API 26; older versions use
			// the constructor without a channel.
			builder = new Notification.Builder(mContext, mNotificationDefaultsProvider.getChannelId());
		} else {
			builder = new Notification.Builder(mContext);
		}
		// Sets only the small icon, which is just enough to pass the small-icon check in
		// getValidNotification.
		builder.setSmallIcon(R.drawable.small_icon_dummy);
		return builder.build();
	}
}
