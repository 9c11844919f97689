package cz.dorvezo.softphone.chime.notification;

/**
 * The notification shown while the user is in a meeting.
 */
public interface ChimeNotificationService {
}
