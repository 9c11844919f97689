package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * STAND-IN for the engine's contact store ({@link Instance.Contacts}) over {@link Engine#contacts};
 * the address book is read from the phone's contacts data under stubs/.
 */
@Implements(Instance.Contacts.class)
public class ShadowInstanceContacts {
    @Implementation
    protected static Json.Dict get(String contactId) {
        if (contactId == null) {
            return null;
        }
        for (List<Json.Dict> list : Engine.contacts.values()) {
            synchronized (list) {
                for (Json.Dict contact : list) {
                    if (contactId.equals(contact.getString("id").orElse(null))) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    @Implementation
    protected static ContactSourceState getContactSourceState(ContactSource source) {
        final ContactSourceState state = source == null ? null : Engine.contactStates.get(source);
        return state != null ? state : ContactSourceState.Initial;
    }

    @Implementation
    protected static void ensureValidState(ContactSource source) {
        if (source == null) {
            return;
        }
        final ContactSourceState state = getContactSourceState(source);
        if (state == ContactSourceState.QueryPending) {
            return;
        }
        Engine.loadContacts(source);
    }

    @Implementation
    protected static ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query) {
        final List<Json.Dict> all = source == ContactSource.ADDRESS_BOOK ? Engine.addressBook()
                : source == null ? null : Engine.contacts.get(source);
        final List<Json.Dict> selected = new ArrayList<>();
        if (all != null) {
            final List<String> ids = query != null && query.contactIds != null ? Arrays.asList(query.contactIds) : null;
            synchronized (all) {
                for (Json.Dict contact : all) {
                    if (ids == null || ids.contains(contact.getString("id").orElse(null))) {
                        selected.add(contact);
                    }
                }
            }
        }
        Collections.sort(selected, Comparator.comparing(
                (Json.Dict c) -> c.getString("displayName").orElse(""), String.CASE_INSENSITIVE_ORDER));
        return new ContactIterator(selected.toArray(new Json.Dict[0]));
    }
}
