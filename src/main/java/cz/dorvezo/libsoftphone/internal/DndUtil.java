package cz.dorvezo.libsoftphone.internal;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Utility class for dealing with DND and Priority calling.
 */
public class DndUtil {
	private static final Log LOG = new Log(DndUtil.class);
	private static final Api21 API;

	static {
		// Chosen once at class load: P and up gets Api28, M through O gets Api23, anything older
		// gets Api21.
		API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				? new Api28()
				: (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new Api23() : new Api21();
	}

	public static boolean isDndOn() {
		return API.isDndOn();
	}

	private static boolean isPriorityCall(CallEvent event) {
		return API.isPriorityCall(event);
	}

	public static boolean hasDndAccess() {
		return API.hasDndAccess();
	}

	public static boolean canRequestDndAccess() {
		return API.canRequestDndAccess();
	}

	public static void requestDndAccess() {
		API.requestDndAccess();
	}

	/**
	 * The current incoming call event may be null. Api23 skips the repeat-caller check in that
	 * case.
	 */
	public static boolean isPriorityNumberCalling() {
		return isPriorityCall(AndroidUtil.getCurrentIncomingCallEvent());
	}

	/**
	 * Only incoming calls and the first remote user are considered. The window covers the 15 minutes
	 * before the event; for a call at 10:30 it runs from 10:15 up to the call's own timestamp.
	 */
	private static boolean isRepeatCaller(CallEvent event) {
		if (event.getDirection() != CallEvent.DIRECTION_INCOMING || event.getRemoteUserCount() == 0) {
			return false;
		}
		RemoteUser remoteUser = Objects.requireNonNull(event.getRemoteUser());
		String sipUri = remoteUser.getTransportUri();
		// Look for an earlier incoming call from the same user within the last 15 minutes
		Instant sinceTimestamp = event.getTimestamp().toDate().toInstant().minus(Duration.ofMinutes(15));
		Timestamp startTime = Timestamp.fromMilliseconds(sinceTimestamp.toEpochMilli());

		CallEventQuery query = new CallEventQuery();
		query.directionMask = CallEvent.DIRECTION_INCOMING;
		query.remoteUserPattern = sipUri;
		query.olderThan = event.getTimestamp();
		query.newerThan = startTime;
		EventPaging paging = new EventPaging();
		// Only totalCount is read, so a single entry per page is enough.
		paging.limit = 1;
		int callCount = Instance.Events.fetch(query, paging).totalCount;

		return callCount > 0;
	}

	// Implementation for android > 8
	private static class Api28 extends Api23 {
		/**
		 * Lifts the gate in Api21.canCheckPriorityNumberCalling. On M through O, the priority
		 * check still needs notification policy access.
		 */
		@Override
		public boolean canCheckPriorityNumberCalling() {
			return true;
		}
	}

	// Implementation for android => 6
	private static class Api23 extends Api21 {

		@Override
		public boolean isDndOn() {
			NotificationManager system = AndroidUtil.getContext().getSystemService(NotificationManager.class);
			int filter = system.getCurrentInterruptionFilter();

			// Interruption.FILTER_PRIORITY - Just priority callers are listening
			// Interruption.FILTER_ALARMS - Only alarms are listening
			// Interruption.FILTER_NONE - Nothing is listening
			return filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
					|| filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
					|| filter == NotificationManager.INTERRUPTION_FILTER_NONE;
		}

		@Override
		public boolean isPriorityCall(CallEvent event) {
			if (!canCheckPriorityNumberCalling()) {
				LOG.info("Missing permission to check priority call");
				return false;
			}

			NotificationManager systemService = AndroidUtil.getContext().getSystemService(NotificationManager.class);
			// Only the priority filter lets some calls through. Under the alarms or none filters,
			// no call is treated as priority.
			if (systemService.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
				return false;
			}

			NotificationManager.Policy notificationPolicy = systemService.getNotificationPolicy();
			int priorityCallSenders = notificationPolicy.priorityCallSenders;
			// Repeat callers are checked before the calls category. A repeat caller therefore
			// counts even when that category is off.
			if ((notificationPolicy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS)
					!= 0) {
				if (event != null && isRepeatCaller(event)) {
					return true;
				}
			}

			if ((notificationPolicy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) == 0){
				// calls shouldn't even be processed if the policy doesn't allow calls in the priority categories at all
				return false;
			}

			// Any sender setting other than these three counts as not priority.
			switch (priorityCallSenders) {
				case NotificationManager.Policy.PRIORITY_SENDERS_ANY:
					return true;

				case NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS:
					return ContactsUtil.isInContacts(event);

				case NotificationManager.Policy.PRIORITY_SENDERS_STARRED:
					return ContactsUtil.isFavouriteContact(event);
			}
			return false;
		}

		@Override
		public boolean hasDndAccess() {
			NotificationManager system = AndroidUtil.getContext().getSystemService(NotificationManager.class);
			return system.isNotificationPolicyAccessGranted();
		}

		@Override
		public boolean canRequestDndAccess() {
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			// True only if some activity can handle the policy access settings intent.
			return intent.resolveActivity(AndroidUtil.getContext().getPackageManager()) != null;
		}

		@Override
		public void requestDndAccess() {
			if (AndroidUtil.hasContext() && canRequestDndAccess()) {
				Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				AndroidUtil.getContext().startActivity(intent);
			}
		}
	}

	// Implementation for android < 6
	private static class Api21 {
		// Zen mode access needs no grant here
		public boolean hasDndAccess() {
			return true;
		}

		// No available intent to launch Zen mode settings
		public boolean canRequestDndAccess() {
			return false;
		}

		// No need to ask Zen mode settings
		public void requestDndAccess() {
		}

		public boolean isDndOn() {
			try {
				int mode = Settings.Global.getInt(AndroidUtil.getContext().getContentResolver(), "zen_mode");
				// Modes 1 to 3 count as on. Any other value, or a missing setting, counts as off.
				return mode == 1 || mode == 2 || mode == 3;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}

		public boolean isPriorityCall(CallEvent event) {
			return false;
		}

		public boolean canCheckPriorityNumberCalling() {
			return hasDndAccess();
		}
	}
}
