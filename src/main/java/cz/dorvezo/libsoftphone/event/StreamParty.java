package cz.dorvezo.libsoftphone.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * A participant of a stream (conversation): the address used to reach it and, once matched, the
 * contact it belongs to.
 */
public final class StreamParty {
    /** Id of the matched contact, or null. */
    @Nullable
    @JNI
    public String contactId;
    /** Name to show for the party. */
    @Nullable
    @JNI
    public String displayName;
    /** The address in its general form (e.g. an E.164 number), used to compare parties. */
    @Nullable
    @JNI
    public String genericUri;
    /**
     * Where the party's details come from: "contacts", "smartContacts", or "" when unmatched.
     */
    @NonNull
    @JNI
    public String contactSource = "";
    @Nullable
    @JNI
    private String mCurrentTransportUri;
    @Nullable
    @JNI
    private String mCurrentOriginalTransportUri;

    @JNI
    public StreamParty() {
    }

    public StreamParty(@Nullable String uri) {
        setCurrentTransportUri(uri);
    }

    /**
     * The address messages and calls go to now.
     */
    @Nullable
    public String getCurrentTransportUri() {
        return mCurrentTransportUri;
    }

    /**
     * Sets the address; the first one set is also kept as the original address.
     */
    public void setCurrentTransportUri(@Nullable String uri) {
        mCurrentTransportUri = uri;
        if (mCurrentOriginalTransportUri == null) {
            mCurrentOriginalTransportUri = uri;
        }
        if (genericUri == null) {
            genericUri = uri;
        }
    }

    /**
     * The address as first given (before any rewriting).
     */
    @Nullable
    public String getCurrentOriginalTransportUri() {
        return mCurrentOriginalTransportUri != null ? mCurrentOriginalTransportUri : mCurrentTransportUri;
    }

    /**
     * Resolves the address for the account (null: the default account): fills the general form
     * of the address and the contact and name it belongs to. Returns this party.
     */
    @NonNull
    @JNI
    public native StreamParty match(@Nullable String accountId);

    /**
     * Where the details to show come from: the preferred source when given, else
     * {@link #contactSource}.
     */
    @NonNull
    public String resolveContactPriority(@Nullable String preferredSource) {
        if (!TextUtils.isEmpty(preferredSource)) {
            return preferredSource;
        }
        return contactSource;
    }

    @NonNull
    public RemoteUser toRemoteUser() {
        final RemoteUser user = new RemoteUser(mCurrentTransportUri, displayName);
        user.setContactId(contactId);
        return user;
    }

    @NonNull
    @Override
    public String toString() {
        return "StreamParty{" + mCurrentTransportUri + ", " + displayName + "}";
    }
}
