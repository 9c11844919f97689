package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

/**
 * A phone number handed to the application by a dial link or intent: either a number as text or
 * a reference to a contact's phone row ({@code content://com.android.contacts/data/...}).
 */
public final class TelecomNumber implements Parcelable {

    private final String mNumber;
    private final Uri mContactUri;

    private TelecomNumber(String number, Uri contactUri) {
        mNumber = number == null ? "" : number;
        mContactUri = contactUri;
    }

    /**
     * Parses a number, a {@code tel:}/{@code sip:} link or a contacts content URI.
     */
    public static TelecomNumber parse(@Nullable String text) {
        if (text == null) {
            return new TelecomNumber("", null);
        }
        String value = text.trim();
        if (value.startsWith("content://" + ContactsContract.AUTHORITY)) {
            return new TelecomNumber("", Uri.parse(value));
        }
        int colon = value.indexOf(':');
        if (colon > 0) {
            String scheme = value.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
            if (scheme.equals("tel") || scheme.equals("sip") || scheme.equals("callto")) {
                value = Uri.decode(value.substring(colon + 1));
            }
        }
        return new TelecomNumber(value, null);
    }

    /**
     * True when the number is a reference to a contact's phone row.
     */
    public boolean isFromContacts() {
        return mContactUri != null;
    }

    @Nullable
    public Uri getContactUri() {
        return mContactUri;
    }

    @Override
    public String toString() {
        return mNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNumber);
        dest.writeString(mContactUri == null ? null : mContactUri.toString());
    }

    public static final Creator<TelecomNumber> CREATOR = new Creator<TelecomNumber>() {
        @Override
        public TelecomNumber createFromParcel(Parcel in) {
            String number = in.readString();
            String uri = in.readString();
            return new TelecomNumber(number, uri == null ? null : Uri.parse(uri));
        }

        @Override
        public TelecomNumber[] newArray(int size) {
            return new TelecomNumber[size];
        }
    };
}
