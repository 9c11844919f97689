package cz.dorvezo.notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * General notifications of the GUI (not tied to calls or messages).
 */
public interface GuiNotificationService {
    /** Shows (or replaces) the general notification. */
    void showGeneralNotification(@Nullable String title, @NonNull String text);

    /** Cancels the general notification. */
    void cancelGeneralNotification();
}
