package cz.dorvezo.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A contact as the GUI sees it: an id, a display name and the list of phone entries.
 * <p>
 * Built from the engine's contact data ({@link Json.Dict}), which holds "contactId" (or "id"),
 * "displayName" and "phones": an array of dicts with "uri", "cUri" and "label". A contact created by
 * {@link #create(String, String, String)} carries a single number.
 */
public class Contact implements Parcelable {

    private final Json.Dict mData;
    private final List<Entry> mPhones = new ArrayList<>();

    /**
     * Wraps the engine's contact data; the dict is copied.
     */
    public Contact(@NonNull Json.Dict data) {
        mData = data.clone();
        Json.Array phones = firstArray(mData, "phones", "numbers");
        if (phones != null) {
            for (Json phone : phones) {
                Entry entry = Entry.from(phone);
                if (entry != null) {
                    mPhones.add(entry);
                }
            }
        }
    }

    /**
     * A contact with just one number, e.g. a stream party that is not in the contacts.
     */
    public static Contact create(@Nullable String contactId, @Nullable String displayName, @Nullable String genericUri) {
        Json.Dict data = new Json.Dict();
        if (contactId != null) {
            data.put("contactId", contactId);
        }
        data.put("displayName", displayName != null ? displayName : (genericUri != null ? genericUri : ""));
        Json.Array phones = new Json.Array();
        if (!TextUtils.isEmpty(genericUri)) {
            Json.Dict phone = new Json.Dict();
            phone.put("uri", genericUri);
            phone.put("cUri", genericUri);
            phone.put("label", "");
            phones.add(phone);
        }
        data.put("phones", phones);
        return new Contact(data);
    }

    /**
     * The contact id in its source, or null for a contact that is in no source.
     */
    @Nullable
    public String getContactId() {
        String id = mData.getString("contactId").orElse(null);
        return id != null ? id : mData.getString("id").orElse(null);
    }

    /**
     * The name shown for the contact; never null.
     */
    @NonNull
    public String getDisplayName() {
        return mData.getString("displayName", "");
    }

    /**
     * The phone entries in their source order.
     */
    @NonNull
    public List<Entry> getPhones() {
        return Collections.unmodifiableList(mPhones);
    }

    /**
     * The first phone entry, or null when the contact has no number.
     */
    @Nullable
    public Entry getFirstPhone() {
        return mPhones.isEmpty() ? null : mPhones.get(0);
    }

    /**
     * Whether the contact is starred (a favourite) in its source.
     */
    public boolean isStarred() {
        Json value = mData.get("starred");
        if (value == null || value.isNull()) {
            return false;
        }
        Boolean flag = value.asBoolean();
        return flag != null ? flag : Types.toBoolean(value.getString(), false);
    }

    @Nullable
    private static Json.Array firstArray(Json.Dict data, String... keys) {
        for (String key : keys) {
            Json.Array array = data.getArray(key);
            if (array != null) {
                return array;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Contact{" + getContactId() + ", " + getDisplayName() + ", " + mPhones.size() + " phones}";
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mData.toString());
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            Json.Dict data = Json.Dict.parse(in.readString());
            return new Contact(data != null ? data : new Json.Dict());
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
    //endregion

    /**
     * One phone number of a contact.
     */
    public static class Entry {
        /**
         * The number as shown and dialled.
         */
        public String uri;
        /**
         * The canonical form of the number, used for look-ups (e.g. smart contacts).
         */
        public String cUri;
        /**
         * The type label of the number ("Mobile", "Work", ...).
         */
        public String label;

        public Entry(String uri, String cUri, String label) {
            this.uri = uri;
            this.cUri = cUri;
            this.label = label;
        }

        /**
         * Copy constructor.
         */
        public Entry(Entry other) {
            this(other.uri, other.cUri, other.label);
        }

        @Nullable
        static Entry from(Json json) {
            if (json == null || json.isNull()) {
                return null;
            }
            if (json.isString()) {
                String uri = json.asString();
                return new Entry(uri, uri, "");
            }
            Json.Dict dict = json.asDict();
            if (dict == null) {
                return null;
            }
            String uri = dict.getString("uri").orElse(dict.getString("number").orElse(null));
            if (uri == null) {
                return null;
            }
            return new Entry(uri, dict.getString("cUri", uri), typeLabel(dict.getString("label", "")));
        }

        /**
         * A label given as a phone type number of the address book ("2") becomes its text
         * ("Mobile"); other labels stay.
         */
        private static String typeLabel(String label) {
            if (label.isEmpty() || !TextUtils.isDigitsOnly(label)) {
                return label;
            }
            try {
                CharSequence text = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        AndroidUtil.getResources(), Integer.parseInt(label), "");
                return text != null ? text.toString() : label;
            } catch (RuntimeException e) {
                return label;
            }
        }
    }
}
