package cz.dorvezo.content;

/**
 * The application interface the GUI context hands to the engine (see
 * {@link GuiContext#createSoftphoneAppInterface()}): the engine calls back through it into the
 * application. Application types extend it with what they add.
 */
public class NativeGuiAndroidSoftphoneAppInterface {

    public NativeGuiAndroidSoftphoneAppInterface() {
    }
}
