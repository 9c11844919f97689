package cz.dorvezo.softphone.content;

import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;

/**
 * The softphone's application interface handed to the engine by
 * {@link SoftphoneGuiContext#createSoftphoneAppInterface()}.
 */
public class NativeSoftphoneGuiAndroidSoftphoneAppInterface extends NativeGuiAndroidSoftphoneAppInterface {
}
