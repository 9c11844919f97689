/*
 * Opens one contact from the engine's contact store by id and shows it. startContactDetailActivity
 * builds the intent with EXTRA_CONTACT_ID; onCreate looks the data up in Instance.Contacts, wraps
 * it in a Contact and closes at once when there is no id or no match. Tapping a number dials it
 * through Utils.performCallAction, while the message and quick-dial buttons both work from the
 * contact's first phone, opening MessageDetailActivity or EditQuickDialActivity.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.softphone.quickdial.EditQuickDialActivity;
import cz.dorvezo.softphone.util.Utils;

/**
 * Shows one contact: its name and numbers. Tapping a number calls it (the single-tap dial action);
 * the message button opens the conversation with the first number, the quick-dial button a new
 * quick-dial entry for the contact.
 */
public class ContactDetailActivity extends cz.dorvezo.app.Activity {

    private static final Log LOG = new Log(ContactDetailActivity.class);

    /**
     * Intent extra with the contact id.
     */
    public static final String EXTRA_CONTACT_ID = "contact_id";

    /**
     * Set once in onCreate and read by the click handlers; stays null when onCreate finished
     * early.
     */
    private Contact mContact;

    /**
     * Opens the detail of a contact of the engine's contacts.
     */
    public static void startContactDetailActivity(String contactId) {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, ContactDetailActivity.class)
                .putExtra(EXTRA_CONTACT_ID, contactId);
        // The context from AndroidUtil may or may not be an activity; NEW_TASK is added only in
        // the non-activity case, as Android requires.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        // A missing id skips the lookup; both a missing and an unknown id end in the warning and
        // finish below, before any layout is set.
        final Json.Dict data = contactId != null ? Instance.Contacts.get(contactId) : null;
        if (data == null) {
            LOG.warning("Contact %s not found", contactId);
            finish();
            return;
        }
        mContact = new Contact(data);
        setContentView(R.layout.activity_contact_detail);
        // The display name is shown both as the window title and in the name view.
        setTitle(mContact.getDisplayName());

        TextView name = findViewById(R.id.contact_detail_name);
        name.setText(mContact.getDisplayName());

        ListView phones = findViewById(R.id.contact_detail_phones);
        phones.setAdapter(new PhoneNumberAdapter(this, mContact));
        // The row position is used as an index into getPhones(), so PhoneNumberAdapter must list
        // the numbers in that same order; the call goes out with the single-tap dial action set
        // and the tag contact_detail.
        phones.setOnItemClickListener((parent, view, position, id) ->
                Utils.performCallAction(mContact.getPhones().get(position).uri,
                        DialActionSet.dialActionSetForSingleTap(), "contact_detail", null));

        Button message = findViewById(R.id.contact_detail_message);
        // Both buttons are disabled for a contact without phones, and the message handler checks
        // for the first phone again before using it.
        message.setEnabled(mContact.getFirstPhone() != null);
        message.setOnClickListener(v -> {
            Contact.Entry first = mContact.getFirstPhone();
            if (first != null) {
                // The conversation is keyed by the first number's uri through a StreamParty.
                startActivity(MessageDetailActivity.Contract
                        .displayConversation(new StreamParty(first.uri)).build(this));
            }
        });

        Button quickDial = findViewById(R.id.contact_detail_quick_dial);
        quickDial.setEnabled(mContact.getFirstPhone() != null);
        quickDial.setOnClickListener(v -> addToQuickDial());
    }

    /**
     * Opens the quick-dial editor with a new entry filled from the contact.
     */
    private void addToQuickDial() {
        // The editor gets EXTRA_NEW_ITEM set and the contact as a Participant under
        // EXTRA_IMPORT_CONTACT, built with 0 when the contact has a first phone and -1 otherwise.
        startActivity(new Intent(this, EditQuickDialActivity.class)
                .putExtra(EditQuickDialActivity.EXTRA_NEW_ITEM, true)
                .putExtra(EditQuickDialActivity.EXTRA_IMPORT_CONTACT,
                        new Participant(mContact, mContact.getFirstPhone() != null ? 0 : -1)));
    }
}
