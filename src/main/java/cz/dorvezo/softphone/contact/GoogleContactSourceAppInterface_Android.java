package cz.dorvezo.softphone.contact;

import cz.dorvezo.ali.JNI;

/**
 * The app side of the Google contact source. The engine creates it through
 * {@code SoftphoneGuiContext.createGoogleContactSourceAppInterface()}; the sign-in to the Google
 * account and the contact download are the engine's work.
 */
public class GoogleContactSourceAppInterface_Android {

    @JNI
    public GoogleContactSourceAppInterface_Android() {
    }
}
