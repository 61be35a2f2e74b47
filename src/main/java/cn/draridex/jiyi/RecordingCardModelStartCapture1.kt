/*
 * Writes each chunk received from the channel into the file on the IO dispatcher until the channel
 * closes, then reloads local data. Empty or failed captures delete the file, and cancellation is
 * rethrown unreported.
 */
package cn.draridex.jiyi

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

internal suspend fun RecordingCardModel.startCapture(file: File, channel: Channel<ByteArray>) {
    try {
        try {
            withContext(Dispatchers.IO) {
                file.outputStream().buffered().use { output ->
                    for (chunk in channel) {
                        output.write(chunk)
                    }
                }
            }
            // An empty capture leaves nothing worth keeping.
            if (file.length() == 0L) {
                file.delete()
            }
            loadLocal()
        } catch (cause: CancellationException) {
            // Caught before the general handler so that cancellation neither deletes the file nor
            // reports an error, while the finally block still runs.
            throw cause
        } catch (cause: Exception) {
            file.delete()
            error(cause.message ?: text(R.string.card_operation_failed))
        }
    } finally {
        stream = null
        mutable.value = state.value.copy(capturing = false)
    }
}
