package cz.dorvezo.softphone.app;

import cz.dorvezo.notification.NotificationsChannelsService;

/**
 * The app's {@link NotificationsChannelsService}; nothing asks it yet.
 */
public class NotificationsChannelsServiceImpl implements NotificationsChannelsService {
}
