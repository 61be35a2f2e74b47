/*
 * Decides from an exception's type and any HTTP status it carries whether a failed processing
 * attempt should be retried.
 */
package cn.draridex.jiyi

import java.io.FileNotFoundException
import java.io.IOException
import javax.net.ssl.SSLHandshakeException

// Network I/O failures, timeouts, rate limits and server errors are worth retrying.
fun isRetryableProcessingError(error: Exception): Boolean {
    if (error is IOException && error !is FileNotFoundException && error !is SSLHandshakeException) return true
    // Exceptions without a status code fall to 0, which no retry case matches, so they are treated
    // as final.
    val statusCode = when (error) {
        is RecorderApiException -> error.statusCode
        is AccountException -> error.statusCode
        else -> 0
    }
    return statusCode == 408 || statusCode == 429 || statusCode in 500..599
}
