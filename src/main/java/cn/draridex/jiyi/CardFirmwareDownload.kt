/*
 * Fetches a size-capped firmware catalog over HTTP and downloads a chosen release into a
 * directory, naming files by the release's otaSha256. Both paths use one connection setup that
 * turns off redirects and caching. download first reuses a finished .bin file or a complete .part
 * file if release.firmware accepts its bytes. Otherwise it resumes or restarts the .part file,
 * checks its length and contents, and renames it to .bin. Failures are raised through otaRequire
 * with a "network" or "file" tag.
 */
package cn.draridex.jiyi

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

class CardFirmwareDownload(
    private val directory: File,
    private val open: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {

    private fun connection(url: String): HttpURLConnection {
        return open(URL(url)).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            // Redirects are not followed, so a 3xx reply fails the responseCode checks in callers.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
            // Asking for an uncompressed body keeps the bytes received equal to the file bytes
            // counted against sizeBytes and Content-Range.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    fun releases(): List<CardFirmwareRelease> {
        val connection = connection(CardFirmwareRelease.CATALOG)
        try {
            otaRequire(connection.responseCode == 200, "network")
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        return@use
                    }
                    // Checked before writing, so a read that would pass 65,536 bytes fails as
                    // "file" and buffers nothing more.
                    otaRequire(bytes.size() + read <= 65_536, "file")
                    bytes.write(buffer, 0, read)
                }
            }
            return CardFirmwareRelease.parse(bytes.toByteArray())
        } finally {
            connection.disconnect()
        }
    }

    fun download(release: CardFirmwareRelease, progress: (Long) -> Unit = {}): CardFirmware {
        directory.mkdirs()
        val target = File(directory, "${release.otaSha256}.bin")
        // A cached .bin is returned only if firmware() accepts it. A rejected file is deleted and
        // the download continues.
        if (target.isFile) {
            try {
                return release.firmware(target.readBytes())
            } catch (failure: CardOtaFailure) {
                target.delete()
            }
        }
        val partial = File(directory, "${release.otaSha256}.part")
        // A missing file reports length 0, so the download then starts from the beginning.
        if (partial.length() > release.sizeBytes) partial.delete()
        if (partial.length() == release.sizeBytes.toLong()) {
            try {
                val firmware = release.firmware(partial.readBytes())
                otaRequire(partial.renameTo(target), "file")
                return firmware
            } catch (failure: CardOtaFailure) {
                partial.delete()
            }
        }
        val start = partial.length()
        val connection = connection(release.url)
        try {
            // Ask the server to continue an existing partial file.
            if (start > 0L) {
                connection.setRequestProperty("Range", "bytes=$start-")
            }
            val response = connection.responseCode
            // 206 is accepted only when a Range was sent. A 200 with start > 0 sets resume false,
            // so the .part file is overwritten from byte 0.
            otaRequire(
                response == 200 || response == 206 && start > 0L,
                "network",
            )
            val resume = response == 206
            if (resume) {
                otaRequire(
                    connection.getHeaderField("Content-Range") ==
                        "bytes $start-${release.sizeBytes - 1}/${release.sizeBytes}",
                    "file",
                )
            }
            var total = if (resume) start else 0L
            progress(total)
            connection.inputStream.use { input ->
                FileOutputStream(partial, resume).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Interruption is checked before each read. The bytes written so far stay
                        // in .part for a later resume.
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedIOException()
                        }
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        otaRequire(
                            total + read <= release.sizeBytes,
                            "file",
                        )
                        output.write(buffer, 0, read)
                        total += read
                        progress(total)
                    }
                }
            }
            // A short body fails as "network" and leaves .part in place to be resumed.
            otaRequire(total == release.sizeBytes.toLong(), "network")
            val firmware = try {
                release.firmware(partial.readBytes())
            } catch (failure: CardOtaFailure) {
                // Wrong contents are deleted so the next call downloads from scratch.
                partial.delete()
                throw failure
            }
            // The .bin name is given only after verification.
            otaRequire(partial.renameTo(target), "file")
            return firmware
        } finally {
            connection.disconnect()
        }
    }
}
