package cz.dorvezo.softphone.content;

import cz.dorvezo.content.UrlCommandProcessorJavaAppInterface;

/**
 * The softphone's URL-command interface handed to the engine by
 * {@link SoftphoneGuiContext#createUrlCommandProcessorJavaAppInterface()}.
 */
public class SoftphoneUrlCommandProcessorJavaAppInterface extends UrlCommandProcessorJavaAppInterface {
}
