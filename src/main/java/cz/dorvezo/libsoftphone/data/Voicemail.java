package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Voicemail box state reported for an account (message waiting indication).
 */
public final class Voicemail {
    private Voicemail() {
    }

    public static final class Record {
        @JNI
        public int newMessages;
        @JNI
        public int oldMessages;

        @JNI
        public Record() {
        }
    }
}
