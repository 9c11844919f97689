package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks over the contacts a query selected. Each contact is a dictionary:
 * {@code {"id": "…", "displayName": "…", "starred": "1"|"0", "phones": [{"uri": "…", "label": "…"}, …]}}.
 */
public final class ContactIterator implements Iterator<Json.Dict>, AutoCloseable {
    @NonNull
    private final Json.Dict[] mContacts;
    private int mPosition;

    @JNI
    public ContactIterator(@NonNull Json.Dict[] contacts) {
        mContacts = contacts;
    }

    @Override
    public boolean hasNext() {
        return mPosition < mContacts.length;
    }

    @NonNull
    @Override
    public Json.Dict next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mContacts[mPosition++];
    }

    @Override
    public void close() {
        mPosition = mContacts.length;
    }
}
