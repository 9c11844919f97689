/*
 * Listens to call state changes while setActive(true) is in effect and, once per call, inserts a
 * row into the Android call log when that call reaches a terminal state. The stored application
 * context doubles as the on/off switch, and mLogged keeps the event ids already handled.
 * isAvailable lets callers check for telephony and a call log provider first.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.support.Listeners

/**
 * Writes the app's finished calls into the Android call log while active
 * (setting `writeToNativeHistory`).
 */
class NativeCallLogProvider : Listeners.OnCallStateChanged {

    private var mContext: Context? = null
    /**
     * Ids are never removed, so each call is handled at most once per provider instance.
     */
    private val mLogged = HashSet<Long>()

    /** Starts or stops writing finished calls into the Android call log. */
    fun setActive(context: Context, active: Boolean) {
        if (active) {
            // Only the application context is kept, so an activity passed in is not held.
            mContext = context.applicationContext
            Listeners.add(this)
        } else {
            Listeners.remove(this)
            mContext = null
        }
    }

    override fun onCallStateChanged(event: CallEvent, state: Call.State) {
        val context = mContext ?: return
        // The id is recorded before the permission and number checks, so a call skipped for either
        // reason is not tried again on a later terminal state.
        if (!state.isTerminal || !mLogged.add(event.eventId)) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED
        ) {
            LOG.warning("%s", "No permission to write the call log")
            return
        }
        val number = event.remoteUser?.transportUri ?: return
        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            // An outgoing call is OUTGOING_TYPE however it ended; any other call ending as
            // IncomingMissed is MISSED_TYPE, and every other end INCOMING_TYPE.
            put(
                CallLog.Calls.TYPE,
                if (event.direction == Event.DIRECTION_OUTGOING) CallLog.Calls.OUTGOING_TYPE
                else if (state == Call.State.IncomingMissed) CallLog.Calls.MISSED_TYPE
                else CallLog.Calls.INCOMING_TYPE
            )
            // The call's own timestamp is used when it has one, otherwise the time of writing.
            put(CallLog.Calls.DATE, event.timestamp?.toDate()?.time ?: System.currentTimeMillis())
            put(CallLog.Calls.DURATION, 0)
            put(CallLog.Calls.NEW, 1)
        }
        try {
            // Insert failures are logged and do not reach the caller of onCallStateChanged.
            context.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
        } catch (e: RuntimeException) {
            LOG.error("Could not write the call log: %s", e)
        }
    }

    companion object {
        private val LOG = Log(NativeCallLogProvider::class.java)

        /** Whether this device has an Android call log to write to. */
        fun isAvailable(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
                context.packageManager.resolveContentProvider(CallLog.AUTHORITY, 0) != null
    }
}
