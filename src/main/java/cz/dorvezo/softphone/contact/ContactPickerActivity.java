/*
 * Reads the requested content filters from the launching intent and lists the current source's
 * contacts through a ContactLoader feeding a ContactAdapter; the search field narrows the list as
 * the user types. Tapping a contact either finishes with it at once or first asks for a number,
 * and the picked Participant goes back as the activity result.
 */
package cz.dorvezo.softphone.contact;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.message.data.Participant;

import java.util.ArrayList;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;

/**
 * The contact chooser behind {@link ContactPicker}: a searchable list of the selected source's
 * contacts. A contact with several numbers asks which one. The result carries a
 * {@link Participant} under {@link #EXTRA_PARTICIPANT}.
 */
public class ContactPickerActivity extends cz.dorvezo.app.Activity {

    static final String EXTRA_CONTENT_FILTERS = "content_filters";
    static final String EXTRA_PARTICIPANT = "participant";

    private ContactLoader mLoader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        // The filters arrive as enum constant names; a missing extra means no restriction, while a
        // name that is not a ContentFilter constant makes valueOf throw.
        ArrayList<String> names = getIntent().getStringArrayListExtra(EXTRA_CONTENT_FILTERS);
        ArrayList<ContactLoader.ContentFilter> filters = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                filters.add(ContactLoader.ContentFilter.valueOf(name));
            }
        }
        mLoader = new ContactLoader(ContactFilterHelper.getCurrentContactFilter(),
                filters.toArray(new ContactLoader.ContentFilter[0]));
        ContactAdapter adapter = new ContactAdapter(this, ImageLoader.create(this), mLoader);
        adapter.setOnContactClicked((contact, source) -> onContactPicked(contact));
        // Every (re)filtering in the loader redraws the list through the adapter.
        mLoader.setListener(adapter::notifyDataSetChanged);

        ListView list = findViewById(R.id.contact_picker_list);
        list.setAdapter(adapter);

        EditText search = findViewById(R.id.contact_picker_search);
        search.addTextChangedListener((TextChangedListener) s -> {
            // Search results are capped at 100 contacts; when the trimmed text is empty the loader
            // drops the cap and lists everyone.
            mLoader.searchContacts(s, 100);
        });
    }

    private void onContactPicked(Contact contact) {
        // With no number the participant gets index -1, and with one number it gets index 0, so no
        // choice dialog is shown.
        if (contact.getPhones().size() <= 1) {
            finishWith(new Participant(contact, contact.getPhones().isEmpty() ? -1 : 0));
            return;
        }
        final String[] numbers = new String[contact.getPhones().size()];
        for (int i = 0; i < numbers.length; i++) {
            Contact.Entry entry = contact.getPhones().get(i);
            // Each item reads "uri (label)", or just the uri when there is no label; the item
            // index is also the phone index passed to Participant.
            numbers[i] = entry.label == null || entry.label.isEmpty() ? entry.uri : entry.uri + " (" + entry.label + ")";
        }
        // Cancelling the dialog leaves the picker open for another choice.
        new AlertDialog.Builder(this)
                .setTitle(contact.getDisplayName())
                .setItems(numbers, (dialog, which) -> finishWith(new Participant(contact, which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void finishWith(Participant participant) {
        // ContactPicker reads the participant only together with RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PARTICIPANT, participant));
        finish();
    }
}
