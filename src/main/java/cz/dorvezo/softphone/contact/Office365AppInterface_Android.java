package cz.dorvezo.softphone.contact;

import cz.dorvezo.ali.JNI;

/**
 * The app side of the Office 365 contact source. The engine creates it through
 * {@code SoftphoneGuiContext.createOffice365ContactSourceAppInterface()}; the sign-in to the
 * Microsoft account and the contact download are the engine's work.
 */
public class Office365AppInterface_Android {

    @JNI
    public Office365AppInterface_Android() {
    }
}
