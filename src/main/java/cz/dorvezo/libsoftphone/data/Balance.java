package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

/**
 * Account credit balance reported by the provider.
 */
public final class Balance {
    private Balance() {
    }

    public static final class Record {
        /**
         * The balance as the provider formats it (e.g. "12.50 EUR"); empty when unknown.
         */
        @NonNull
        @JNI
        public String balanceString;

        @JNI
        public Record() {
            this("");
        }

        public Record(@NonNull String balanceString) {
            this.balanceString = balanceString;
        }
    }
}
