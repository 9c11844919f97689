package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

/**
 * Intents of the device contacts app.
 */
public final class ContactIntentHelper {

    private ContactIntentHelper() {
    }

    /**
     * The intent that opens the contacts app's "new contact" screen.
     */
    @NonNull
    public static Intent getAddContactIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // Returns to this app after saving instead of staying in the contacts app.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

    /**
     * Whether an app that can add a new contact is installed.
     */
    public static boolean canAddNewContact(@NonNull Context context) {
        return getAddContactIntent().resolveActivity(context.getPackageManager()) != null;
    }
}
