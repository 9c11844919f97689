package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.util.FileChooser;

/**
 * An activity that routed intents are dispatched to (its launch intent included) and that offers
 * the pickers the dispatched actions may need.
 */
public interface IntentDispatchingActivity {
    /** Contact picker registered by this activity. */
    @NonNull
    ContactPicker getContactPicker();

    /** File chooser registered by this activity. */
    @NonNull
    FileChooser getFileChooser();
}
