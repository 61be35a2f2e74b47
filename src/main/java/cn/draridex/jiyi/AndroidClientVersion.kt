/*
 * Tags outgoing HTTP requests with the platform, a fixed build code of 94, region, OS, a short
 * device label and a per-install ID. It also records the highest minimum build a server has
 * demanded. Callers pass a connection through identify before sending and through responseCode
 * when reading the status. A 426 response whose minimum header is above 94 is written to
 * preferences and published through serverMinimum. restore merges the stored value back in, so a
 * demand seen in an earlier process survives restarts, and the published minimum never decreases.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AndroidClientVersion {
    const val PLATFORM_HEADER = "X-Recorder-Client"
    const val BUILD_HEADER = "X-Recorder-Version-Code"
    const val MINIMUM_HEADER = "X-Recorder-Min-Version-Code"
    const val OS_HEADER = "X-Client-OS"
    const val DEVICE_HEADER = "X-Client-Device"
    const val DEVICE_ID_HEADER = "X-Client-Device-Id"
    const val REGION_HEADER = "X-Client-Region"
    const val UPDATE_REQUIRED = 426
    const val ERROR_CODE = "APP_UPDATE_REQUIRED"

    private const val MINIMUM_KEY = "serverMinimumCode"
    private const val DEVICE_ID_PREF = "client-security-identity"
    private const val DEVICE_ID_KEY = "installId"
    /**
     * Holds the highest rejected minimum; 0 means no update demand has been seen.
     */
    private val rejected = MutableStateFlow(0)
    val serverMinimum: StateFlow<Int> = rejected.asStateFlow()

    /**
     * Without a context, the device-ID header is left off.
     */
    fun identify(connection: HttpURLConnection, context: Context? = null) {
        connection.setRequestProperty(PLATFORM_HEADER, "android")
        connection.setRequestProperty(BUILD_HEADER, "94")
        connection.setRequestProperty(REGION_HEADER, AppRegionConfig.region)
        // Falls back to the SDK level number when RELEASE is null.
        connection.setRequestProperty(OS_HEADER, "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}")
        connection.setRequestProperty(
            DEVICE_HEADER,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(48)
        )
        context?.let { connection.setRequestProperty(DEVICE_ID_HEADER, installId(it)) }
    }

    /**
     * The lock stops two concurrent first calls from each generating and returning a different
     * UUID.
     */
    @Synchronized
    internal fun installId(context: Context): String {
        val preferences = context.getSharedPreferences(DEVICE_ID_PREF, Context.MODE_PRIVATE)
        // A blank stored value is treated as missing and replaced.
        preferences.getString(DEVICE_ID_KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(DEVICE_ID_KEY, generated).apply()
        return generated
    }

    @Synchronized
    fun restore(context: Context) {
        // maxOf stops a higher in-memory value from being lowered by an older stored one.
        rejected.value = maxOf(rejected.value, preferences(context).getInt(MINIMUM_KEY, 0))
    }

    /**
     * Example: a 426 with header "120" stores 120, while a header of "90" or "abc" is ignored.
     */
    fun observe(context: Context, responseCode: Int, minimumHeader: String?) {
        if (responseCode != UPDATE_REQUIRED) return
        val minimum = minimumHeader?.toIntOrNull() ?: return
        // Only a minimum above this build's version code means an update is required.
        if (minimum <= 94) return
        // Reloading under the same lock makes the compare-and-write atomic against both memory and
        // the stored value.
        synchronized(this) {
            restore(context)
            if (minimum > rejected.value) {
                preferences(context).edit().putInt(MINIMUM_KEY, minimum).apply()
                rejected.value = minimum
            }
        }
    }

    @Throws(IOException::class)
    fun responseCode(context: Context, connection: HttpURLConnection): Int {
        // Reading the status can block and throws IOException on network failure.
        val code = connection.responseCode
        if (code == UPDATE_REQUIRED) {
            observe(context, code, connection.getHeaderField(MINIMUM_HEADER))
        }
        return code
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences("app-update-v1", Context.MODE_PRIVATE)
}
