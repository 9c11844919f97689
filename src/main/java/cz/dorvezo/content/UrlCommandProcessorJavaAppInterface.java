package cz.dorvezo.content;

/**
 * The interface through which the engine's URL-command processor calls into the application (see
 * {@link GuiContext#createUrlCommandProcessorJavaAppInterface()}). Application types extend it.
 */
public class UrlCommandProcessorJavaAppInterface {

    public UrlCommandProcessorJavaAppInterface() {
    }
}
