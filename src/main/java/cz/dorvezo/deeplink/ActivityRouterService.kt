package cz.dorvezo.deeplink

import android.content.Intent

/**
 * Builds the intents of the application's main destinations, so callers need not know the
 * activity classes.
 */
interface ActivityRouterService {

    fun intentFor(route: Route): Intent

    /**
     * The destinations.
     */
    sealed class Route {

        /** The home screen. */
        object Home : Route()

        /** The welcome wizard shown once after the first sign-in. */
        object WelcomeWizard : Route()
    }
}
