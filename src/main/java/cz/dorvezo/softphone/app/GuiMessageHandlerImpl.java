package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.message.handler.BaseMessageHandler;

/**
 * The message handler of the softphone GUI.
 */
public class GuiMessageHandlerImpl extends BaseMessageHandler {
}
