package cz.dorvezo.libsoftphone.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * Kind of an account, stored as the "type" attribute of its XML ("sip" when absent).
 */
@JNI
public enum AccountType {
    SIP("sip"),
    GSM("gsm");

    private final String mId;

    AccountType(String id) {
        mId = id;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    /**
     * The type for its id, case-insensitive; SIP for null, empty or unknown ids.
     */
    @NonNull
    public static AccountType fromId(@Nullable String id) {
        for (AccountType type : values()) {
            if (type.mId.equalsIgnoreCase(id)) {
                return type;
            }
        }
        return SIP;
    }
}
