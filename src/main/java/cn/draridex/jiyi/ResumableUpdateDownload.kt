/*
 * Downloads an update into a partial file and resumes from the file's current length using an HTTP
 * Range request. It accepts a matching 206, or a 200 that restarts from zero. Encoding and length
 * are checked before any byte is written, and a percentage is reported as chunks arrive.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun downloadUpdatePartial(
    partial: File,
    expected: Long,
    url: String,
    progress: (Int) -> Unit,
    open: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection }
) {
    require(expected > 0)
    // A file longer than expected cannot be a prefix of the update, so it is removed and the
    // download restarts.
    if (partial.length() > expected) check(partial.delete())
    var offset = partial.length()
    if (offset == expected) return
    val connection = open(url)
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept-Encoding", "identity")
        // For example, 4096 bytes on disk sends bytes=4096-.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
        when (connection.responseCode) {
            206 -> {
                check(offset > 0) { "Update HTTP ${connection.responseCode}" }
                val match = Regex("""bytes ([0-9]+)-([0-9]+)/([0-9]+)""")
                    .matchEntire(connection.getHeaderField("Content-Range") ?: "")
                val start = match?.groupValues?.get(1)?.toLongOrNull()
                val end = match?.groupValues?.get(2)?.toLongOrNull()
                val total = match?.groupValues?.get(3)?.toLongOrNull()
                // The server must resume exactly at offset and end at the last byte: with expected
                // 10000 and offset 4096, the header must read bytes 4096-9999/10000.
                check(start == offset && end == expected - 1 && total == expected) {
                    "Invalid update content range"
                }
            }
            // The server ignored the range, so the file is truncated and rewritten instead of
            // appended.
            200 -> offset = 0
            else -> error("Update HTTP ${connection.responseCode}")
        }
        connection.getHeaderField("Content-Encoding")?.let { encoding ->
            check(encoding.equals("identity", true))
        }
        // An unknown length reads as -1 and passes; otherwise it must equal the bytes still
        // missing.
        check(connection.contentLengthLong < 0 ||
            connection.contentLengthLong == expected - offset)
        connection.inputStream.use { input ->
            FileOutputStream(partial, offset > 0).use { output ->
                try {
                    val buffer = ByteArray(64 * 1024)
                    var total = offset
                    progress((100L * total / expected).toInt())
                    // Starts below any valid percentage so the first chunk always reports progress
                    var last = -1
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        val next = total + count
                        if (next > expected) error("Update exceeds declared size")
                        output.write(buffer, 0, count)
                        total = next
                        // For example, 5000 of 10000 bytes gives 50, and repeated values are not
                        // reported.
                        val percent = (100L * total / expected).toInt()
                        if (percent != last) {
                            last = percent
                            progress(percent)
                        }
                    }
                    if (total != expected) error("Incomplete update")
                } finally {
                    // Runs even on failure, so the kept bytes reach storage and a later call
                    // resumes from a durable length.
                    output.fd.sync()
                }
            }
        }
    } finally {
        connection.disconnect()
    }
}
