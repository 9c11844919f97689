package cz.dorvezo.softphone.chime.notification;

import androidx.annotation.NonNull;

/**
 * The notification shown while the user is in a meeting.
 */
public interface ChimeNotificationService {
    void showMeetingNotification(@NonNull String title);

    void cancelMeetingNotification();
}
