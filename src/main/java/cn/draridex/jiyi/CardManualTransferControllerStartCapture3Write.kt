/*
 * Writes every chunk from the channel to the file until the channel is closed, creating parent
 * directories first.
 */
package cn.draridex.jiyi

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

internal suspend fun cardManualTransferControllerStartCapture3Write(
    file: File,
    channel: Channel<ByteArray>,
    controller: CardManualTransferController,
) {
    file.parentFile?.mkdirs()
    file.outputStream().buffered().use { output ->
        for (chunk in channel) {
            output.write(chunk)
            // After each chunk is written, its size is added to streamBytes on the main thread.
            withContext(Dispatchers.Main) {
                controller.update {
                    it.copy(
                        streamBytes = it.streamBytes + chunk.size,
                    )
                }
            }
        }
    }
}
