package cz.dorvezo.lifecycle

import android.app.Activity
import android.content.Intent

/**
 * Resets the application (drops the provisioning and all data) and ends or restarts its process.
 */
interface ResetService {

    /**
     * True while a requested reset has not finished; screens then start nothing.
     */
    fun isResetting(): Boolean

    /**
     * Marks a reset as requested: the engine drops its provisioning and data.
     */
    fun requestReset()

    /**
     * Runs a reset that was requested earlier and not done yet (for example after the process
     * was killed during it), from the given activity.
     *
     * @return true when a reset ran and the activity should finish
     */
    fun doResetIfNeeded(activity: Activity): Boolean

    /**
     * Ends the application as the intent says.
     */
    fun terminate(intent: TerminationIntent)

    /**
     * How the application ends after a reset.
     */
    sealed class TerminationIntent {

        /** The application closes. */
        object Exit : TerminationIntent()

        /**
         * The application starts again; with [intent] when given (e.g. the login screen for a
         * new account), else from its launcher.
         */
        class Restart(val intent: Intent?) : TerminationIntent()
    }
}
