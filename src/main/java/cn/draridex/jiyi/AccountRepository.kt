/*
 * Sends JSON requests to the account service on the IO dispatcher and returns the parsed response
 * body. A bearer token is attached unless the path is in the anonymous set. Any non-2xx status
 * becomes an AccountException with the server's error code and, for 429, a retry delay, while
 * transport failures are recorded in Diagnostics and rethrown. privacyVersion reads one field of
 * the /health response.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountRepository(private val context: Context) {
    /**
     * getString throws a JSONException if /health returns no privacyVersion.
     */
    suspend fun privacyVersion(): String = call("/health").getString("privacyVersion")

    suspend fun call(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        expectedToken: String? = null,
        timeout: Int = 20000
    ): JSONObject = withContext(Dispatchers.IO) {
        val ticket = Diagnostics.begin(Diagnostics.route("account$path"))
        val connection = (URL("${AppRegionConfig.accountBaseUrl}$path")
            .openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            // With redirects off, a 3xx status goes to the error branch and becomes an
            // AccountException.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = timeout
            connection.setRequestProperty("Accept", "application/json")
            // Code requests need a session only when binding a contact to the account.
            val anonymous = path in listOf("/login", "/register", "/recover", "/recover-phone", "/recover-email", "/health")
                || ((path == "/sms/code" || path == "/email/code") && body?.optString("purpose") != "bind")
            if (!anonymous) {
                // A caller-supplied token takes precedence over the stored session; with neither,
                // the call fails before the request is sent.
                val token = expectedToken ?: AccountSession.read(context)?.optString("token")
                    ?: throw AccountException("SESSION_EXPIRED")
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            Diagnostics.end(ticket, status)
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // An empty or non-JSON body yields an empty JSONObject instead of throwing, so a 2xx
            // with no body returns {}.
            val json = runCatching {
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                JSONObject(text)
            }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                throw AccountException(
                    json.optString("error", "SERVER_ERROR"),
                    if (status == 429) json.optInt(
                        "retryAfterSeconds",
                        connection.getHeaderField("Retry-After")?.toIntOrNull() ?: 60
                    ).coerceIn(1, 86_400) else 0
                )
            }
            json
        } catch (exception: IOException) {
            // Status errors were already recorded above, so only transport failures are ended
            // here, tagged with their exception class name.
            Diagnostics.end(ticket, error = exception.javaClass.simpleName)
            throw exception
        } finally {
            connection.disconnect()
        }
    }

}
