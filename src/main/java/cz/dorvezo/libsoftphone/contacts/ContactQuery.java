package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * Selects contacts of a source: by id, or all when no ids are given.
 */
public final class ContactQuery {
    /** Ids of the contacts to return, or null for all. */
    @Nullable
    @JNI
    public final String[] contactIds;

    @JNI
    public ContactQuery(@Nullable String[] contactIds) {
        this.contactIds = contactIds;
    }

    /**
     * A query for all contacts.
     */
    @NonNull
    public static ContactQuery all() {
        return new ContactQuery(null);
    }
}
