@file:JvmName("ProcessingServiceKt")

package cn.draridex.jiyi

import java.io.FileNotFoundException
import java.io.IOException
import javax.net.ssl.SSLHandshakeException

/**
 * FileNotFoundException and SSLHandshakeException are matched before IOException and never
 * retried; API 408, 429 and 5xx are.
 */
fun isRetryableProcessingError(error: Exception): Boolean { return when (error) { is FileNotFoundException, is SSLHandshakeException -> false; is IOException -> true; is RecorderApiException -> error.statusCode == 408 || error.statusCode == 429 || error.statusCode in 500..599; else -> false } }
