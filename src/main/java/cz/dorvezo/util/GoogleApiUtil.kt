package cz.dorvezo.util

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log

private val LOG = Log("GoogleApiUtil")

/**
 * True when Google Play services are installed, enabled and recent enough on this device.
 * A null context means the application's.
 */
fun isGooglePlayServicesAvailable(context: Context?): Boolean {
    val ctx = context ?: AndroidUtil.getApplicationContext()
    return try {
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx)
        if (result != ConnectionResult.SUCCESS) {
            LOG.info("Google Play services not available: %d", result)
        }
        result == ConnectionResult.SUCCESS
    } catch (e: RuntimeException) {
        LOG.warning("Can't check Google Play services: %s", e)
        false
    }
}
