/*
 * Streams each channel chunk into the file through an 8 KB buffer, then adds its size to the
 * model's counter on the main thread; it ends once the channel is closed and drained.
 */
package cn.draridex.jiyi

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

class CaptureWriter(
    private val file: File,
    private val channel: Channel<ByteArray>,
    private val model: RecordingCardModel
) {
    suspend operator fun invoke() {
        file.parentFile?.mkdirs()
        // Opening a FileOutputStream this way truncates any existing file at this path.
        val stream = FileOutputStream(file)
        (stream as? BufferedOutputStream ?: BufferedOutputStream(stream, 8192)).use { output ->
            for (bytes in channel) {
                output.write(bytes)
                withContext(Dispatchers.Main) {
                    StreamBytesUpdater(model, bytes).invoke()
                }
            }
        }
    }
}
