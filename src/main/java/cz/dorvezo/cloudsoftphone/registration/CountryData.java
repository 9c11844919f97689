/*
 * An immutable value of four strings that travels through a Parcel, written and read back in one
 * fixed field order.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A country of the registration screens: its name, calling code ("+420"), ISO 3166 alpha-2 code
 * and the olympic (IOC) code that names its flag.
 */
public class CountryData implements Parcelable {

    private final String mName;
    private final String mCallCode;
    private final String mIso2;
    private final String mOlympicCode;

    public CountryData(String name, String callCode, String iso2, String olympicCode) {
        mName = name;
        mCallCode = callCode;
        mIso2 = iso2;
        mOlympicCode = olympicCode;
    }

    public String getName() {
        return mName;
    }

    public String getCallCode() {
        return mCallCode;
    }

    public String getIso2() {
        return mIso2;
    }

    public String getOlympicCode() {
        return mOlympicCode;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, name "Czechia" with call code "+420" gives "Czechia (+420)".
        return mName + " (" + mCallCode + ")";
    }

    @Override
    public int describeContents() {
        // The parcel carries only strings, so there are no file descriptors to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the four reads in CREATOR: name, call code, ISO code,
        // olympic code. Changing one side alone mixes up the fields.
        dest.writeString(mName);
        dest.writeString(mCallCode);
        dest.writeString(mIso2);
        dest.writeString(mOlympicCode);
    }

    public static final Creator<CountryData> CREATOR = new Creator<CountryData>() {
        @Override
        public CountryData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads reach the constructor in
            // the order they were written.
            return new CountryData(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CountryData[] newArray(int size) {
            return new CountryData[size];
        }
    };
}
