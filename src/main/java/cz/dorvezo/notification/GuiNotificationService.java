package cz.dorvezo.notification;

/**
 * General notifications of the GUI (not tied to calls or messages).
 */
public interface GuiNotificationService {
}
