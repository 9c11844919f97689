package cz.dorvezo.cloudsoftphone.content;

import cz.dorvezo.softphone.content.NativeSoftphoneGuiAndroidSoftphoneAppInterface;

/**
 * The Cloudphone's application interface handed to the engine by
 * {@link CloudphoneContext#createSoftphoneAppInterface()}.
 */
public class NativeCloudphoneGuiAndroidSoftphoneAppInterface extends NativeSoftphoneGuiAndroidSoftphoneAppInterface {

    public NativeCloudphoneGuiAndroidSoftphoneAppInterface() {
        super();
    }
}
