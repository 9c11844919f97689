package cz.dorvezo.softphone.message.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;

/**
 * A chosen conversation participant: a contact and which of its numbers was picked.
 */
public class Participant implements Parcelable {

    private final Contact mContact;
    private final int mNumberPosition;

    /**
     * @param contact        the contact, may be null
     * @param numberPosition index into {@link Contact#getPhones()}, negative when none was picked
     */
    public Participant(@Nullable Contact contact, int numberPosition) {
        mContact = contact;
        mNumberPosition = numberPosition;
    }

    @Nullable
    public Contact getContact() {
        return mContact;
    }

    /**
     * Index of the picked number in the contact's phones; negative when none was picked.
     */
    public int getNumberPosition() {
        return mNumberPosition;
    }

    protected Participant(Parcel in) {
        mContact = in.readParcelable(Contact.class.getClassLoader());
        mNumberPosition = in.readInt();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(mContact, flags);
        dest.writeInt(mNumberPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            return new Participant(in);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
