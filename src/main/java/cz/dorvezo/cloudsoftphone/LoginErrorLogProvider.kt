package cz.dorvezo.cloudsoftphone

import cz.dorvezo.forms.activity.mvxview.LogPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provides the log of the last provisioning download, for sharing after a failed sign-in.
 */
class LoginErrorLogProvider(private val downloader: InitialDownloader) : LogPresenter.LogProvider {

    private var cleared = false

    override suspend fun provideLogs(): List<LogPresenter.LogProvider.LogData> {
        val log = withContext(Dispatchers.Main) { if (cleared) null else downloader.getLog() }
        return if (log.isNullOrEmpty()) emptyList() else listOf(LogPresenter.LogProvider.LogData.Sip(log))
    }

    override fun clearLogs() {
        cleared = true
    }
}
