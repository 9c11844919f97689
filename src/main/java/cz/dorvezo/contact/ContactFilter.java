package cz.dorvezo.contact;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.util.Objects;

/**
 * A filter of the contacts screens: which contact source the lists show, with the label used in the
 * source picker. Filters are unique per source, so they may be compared with {@code ==}.
 */
public final class ContactFilter {

    /**
     * The device address book.
     */
    public static final ContactFilter ADDRESS_BOOK = new ContactFilter(ContactSource.ADDRESS_BOOK, ContactSource.ADDRESS_BOOK.getId());

    private final ContactSource mSource;
    private final String mName;

    ContactFilter(@Nullable ContactSource source, @NonNull String name) {
        mSource = source;
        mName = name;
    }

    /**
     * The contact source behind the filter, or null for a filter without one.
     */
    @Nullable
    public ContactSource getUnderlyingContactSource() {
        return mSource;
    }

    /**
     * The name of the filter as stored in the preferences ("addressBook", ...).
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * The label shown in the source picker.
     */
    @NonNull
    public String getLabel() {
        if (mSource != null) {
            String label = mSource.getLabel();
            if (label != null && !label.isEmpty()) {
                return label;
            }
        }
        return mName;
    }

    @Override
    public String toString() {
        return "ContactFilter{" + mName + "}";
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName);
    }
}
