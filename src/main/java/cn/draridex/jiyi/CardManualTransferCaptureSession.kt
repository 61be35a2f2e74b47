/*
 * Writes a capture into the target file off the main thread, then publishes the file, or null when
 * nothing was written. On any exception it deletes the file and reports an error, and the
 * receiving state is always cleared.
 */
package cn.draridex.jiyi

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

// Receives a capture into the target file; an empty result is deleted instead of kept.
internal suspend fun CardManualTransferController.runCaptureSession(
  target: File,
  updates: Channel<ByteArray>,
) {
  try {
    withContext(Dispatchers.IO) { cardManualTransferControllerStartCapture3Write(target, updates, this@runCaptureSession) }
    // A zero-byte capture is deleted and published as null, so receivedFile only ever points at a
    // non-empty file.
    val captured = target.takeIf { it.length() != 0L }
      ?: target.apply { delete() }.let { null }
    update { it.copy(lastCapturedFile = captured) }
    loadLocal()
  } catch (error: Exception) {
    target.delete()
    reportError(error.message ?: text(R.string.card_operation_failed, emptyArray()), 0)
  } finally {
    // Runs on success and failure alike, so stream is cleared and receiving reset on every exit
    // path.
    stream = null
    update { it.copy(capturing = false) }
  }
}
