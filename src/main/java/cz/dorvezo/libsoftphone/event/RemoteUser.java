package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * The other party of an event: its address (a SIP uri or number) and the name known for it.
 */
public final class RemoteUser {
    @Nullable
    @JNI
    private String mTransportUri;
    @Nullable
    @JNI
    private String mDisplayName;
    @Nullable
    @JNI
    private String mContactId;

    @JNI
    public RemoteUser() {
    }

    public RemoteUser(@Nullable String transportUri, @Nullable String displayName) {
        mTransportUri = transportUri;
        mDisplayName = displayName;
    }

    @Nullable
    public String getTransportUri() {
        return mTransportUri;
    }

    @Nullable
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Id of the address-book contact matched to the address, or null.
     */
    @Nullable
    public String getContactId() {
        return mContactId;
    }

    public void setContactId(@Nullable String contactId) {
        mContactId = contactId;
    }

    @NonNull
    @Override
    public String toString() {
        return mDisplayName != null ? mDisplayName + " <" + mTransportUri + ">" : String.valueOf(mTransportUri);
    }
}
