package cz.dorvezo.util

import android.app.Activity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Put between the logs when several are shared in one file. */
private const val LOG_SEPARATOR = "\n\n==========\n\n"

/**
 * Writes the logs, one after another, to a file of the given name and hands the file to each
 * option; with no option the user picks an app to keep or send it with ([SaveLog]).
 *
 * @return true when the file was written and at least one option handed it on.
 */
fun shareDeviceLog(
    vararg logs: String,
    activity: Activity,
    fileName: String,
    options: Collection<ShareLogOption>
): Boolean {
    val text = logs.joinToString(LOG_SEPARATOR)
    val file = DeviceLogFiles.write(activity, fileName, text) ?: return false
    val chosen = options.ifEmpty { listOf(SaveLog(activity)) }
    // Every option runs, also after one has failed.
    return chosen.map { it.share(file, text) }.any { it }
}

/**
 * A log file name made of the prefix and the current local time, e.g.
 * "SIP_2024-03-01_14-05-09.txt".
 */
fun generateDeviceLogDefaultFileName(prefix: String): String {
    val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date())
    return "${prefix}_$stamp.txt"
}
