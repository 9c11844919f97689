package cz.dorvezo.notification;

/**
 * Whether the user lets the app post notifications.
 */
public interface NotificationsChannelsService {
}
