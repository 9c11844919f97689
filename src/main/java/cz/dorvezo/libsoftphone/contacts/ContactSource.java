package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

/**
 * A source the engine reads contacts from. The id is the name used in the contactSources
 * preference (a comma separated list of ids).
 */
@JNI
public enum ContactSource {
    /** The phone's address book. */
    ADDRESS_BOOK("addressBook", "dorvezo_contact_source_address_book"),
    /** Contacts of a Google account (needs sign-in). */
    GOOGLE("google", "dorvezo_contact_source_google"),
    /** Contacts of an Office 365 account (needs sign-in). */
    OFFICE365("office365", "dorvezo_contact_source_office365"),
    /** Contacts reachable in the app (smart contacts). */
    SMART("smart", "dorvezo_contact_source_smart");

    private final String mId;
    private final String mLabelName;

    ContactSource(String id, String labelName) {
        mId = id;
        mLabelName = labelName;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    /**
     * True for sources that need the user to sign in.
     */
    public boolean requiresLogin() {
        return this == GOOGLE || this == OFFICE365;
    }

    /**
     * Localized name of the source.
     */
    @NonNull
    public String getLabel() {
        return AndroidUtil.getText(mLabelName);
    }
}
