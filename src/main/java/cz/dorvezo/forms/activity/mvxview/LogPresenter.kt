package cz.dorvezo.forms.activity.mvxview

import android.app.Activity
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.gui.R
import cz.dorvezo.util.ShareLogOption
import cz.dorvezo.util.generateDeviceLogDefaultFileName
import cz.dorvezo.util.shareDeviceLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Presenter for handling currently loaded log data and various operations with it (display in UI,
 * share, refresh and cancel loading).
 *
 * The logs are obtained from the [LogProvider] passed to the constructor, whose
 * [LogProvider.provideLogs] is suspendable.
 */
class LogPresenter(
    owner: LifecycleOwner,
    private val provider: LogProvider
) : BaseObservablePresenterMvx<LogPresenter.Listener>(owner) {

    interface Listener

    /**
     * Starts as an empty list rather than null, so observers see "no logs" before the first load.
     */
    private val logsData = MutableLiveData<List<LogProvider.LogData>>(emptyList())
    val logs: LiveData<List<LogProvider.LogData>>
        get() = logsData

    private val loadingProgressData = MutableLiveData(false)
    val loadingProgress: LiveData<Boolean>
        get() = loadingProgressData

    private var loadingJob: Job? = null
    /**
     * The owner's lifecycle scope cancels a running load when the owner is destroyed, so results
     * never arrive after that.
     */
    private val loadingScope = owner.lifecycleScope

    companion object {
        private val LOG = Log(LogPresenter::class.java)
    }

    fun loadLogs() {
        // Only one load runs at a time; a second call while loading is ignored rather than
        // restarting the load.
        if (isLoading()) {
            return
        }

        loadingJob = loadingScope.launch {
            loadingProgressData.value = true
            val newLogs = provider.provideLogs()
            // After cancellation the progress flag and logs are left alone, so a cancelled load
            // never replaces the shown logs.
            if (isActive) {
                loadingProgressData.value = false
                logsData.value = newLogs
            }
        }
    }

    fun cancelLoadLogs() {
        if (!isLoading()) {
            return
        }

        // Cleared here because a cancelled coroutine skips its own reset of the flag after
        // provideLogs returns.
        loadingProgressData.value = false
        loadingJob?.cancel()
    }

    fun refreshLogs() {
        if (isLoading()) {
            return
        }
        // Skipped while loading so the provider is not cleared under a running provideLogs; the
        // cache is dropped before reloading.
        provider.clearLogs()
        loadLogs()
    }

    fun shareLogs(
        activity: Activity,
        options: Collection<ShareLogOption>
    ): Boolean {
        val data = logsData.value
        // With nothing loaded (null or empty), nothing is shared and false is returned.
        if (data.isNullOrEmpty()) {
            return false
        }

        // Each tab's text is passed as a separate vararg entry, in list order.
        return shareDeviceLog(
            *requireNotNull(logsData.value).map { it.data }.toTypedArray(),
            activity = activity,
            fileName = generateDeviceLogDefaultFileName("SIP"),
            options = options
        )
    }

    /**
     * Counts as not loading when no job was ever started, or the last one completed or was
     * cancelled.
     */
    private fun isLoading() = loadingJob?.isActive == true

    /**
     * Supplies the log data displayed and shared by the presenter.
     * Particular implementation can be provided to the presenter constructor.
     */
    interface LogProvider {
        /**
         * Suspendable call which provides the logs.
         *
         * @return list of [LogData]. Actual type has to match the tab type
         */
        suspend fun provideLogs(): List<LogData>

        fun clearLogs()

        /**
         * The log of one tab. The type determines the tab title [titleRes].
         *
         * @property data the actual log data
         */
        sealed class LogData(
            @StringRes val titleRes: Int,
            val data: String
        ) {

            class Sip(
                data: String
            ) : LogData(R.string.sip_log_tab_sip, data)

            class Logcat(
                data: String
            ) : LogData(R.string.sip_log_tab_android, data)
        }
    }
}
