package cz.dorvezo.content;

/**
 * Handles the application side of calls for the GUI context (see
 * {@link GuiContext#getCallHandler()}); application types extend it.
 */
public class CallHandler {

    public CallHandler() {
    }
}
