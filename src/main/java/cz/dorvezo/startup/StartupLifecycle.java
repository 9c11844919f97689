package cz.dorvezo.startup;

/**
 * The stages the application goes through while it starts. Each stage includes all earlier ones,
 * so a component that needs a stage can ask for it with {@link ActivityNeedsStartupState} or
 * {@link StartupHandler#requireLifecycleUpgrade}.
 */
public final class StartupLifecycle {

    private StartupLifecycle() {
    }

    /**
     * Startup stages in the order they are reached.
     */
    public enum State {
        /** The process exists, Embryo holds the application and the services are registered. */
        Created,
        /** The engine is loaded and the SDK instance holds the application's context object. */
        SDKReady,
        /** Everything the application needs to run is up. */
        Ready;

        /**
         * True when this stage is the given one or a later one.
         */
        public boolean isAtLeast(State state) {
            return compareTo(state) >= 0;
        }
    }
}
