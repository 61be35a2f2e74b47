/*
 * Finishes a card download by measuring it off the main thread. It then stores any audio profile
 * for the device, reloads local recordings and marks completion only if the listener is still
 * current. Any exception resets the transfer progress, reloads and reports the codec error with
 * the message.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadComplete(
    private val sourceDevice: CardDevice?,
    private val controller: CardManualTransferController,
    private val listener: CardManualTransferDownloadListener,
    private val owner: String,
    private val folder: File,
    private val request: CardDownload,
    private val sourceFile: File,
    private val codecHint: AudioCodec,
    private val currentState: CardUiState,
    private val recordingTitle: String,
    private val received: Long,
) {
    suspend fun run() {
        try {
            // Copying, decoding and MP3 inspection run on the IO dispatcher.
            val profile = withContext(Dispatchers.IO) {
                RecordingMeasure(owner, controller, folder, request, sourceFile, codecHint, sourceDevice, currentState, recordingTitle, received).measure()
            }
            // A profile is saved only when a device was given, so the non-null assertion holds.
            profile?.takeIf { sourceDevice != null }?.let { controller.saveAudioProfile(sourceDevice!!.address, it) }
            controller.loadLocal()
            if (listener.current()) {
                controller.update(CompleteStateUpdate(controller))
            }
        } catch (error: Exception) {
            // A null error message is reported as an empty argument.
            controller.update(ResetStateUpdate)
            controller.loadLocal()
            controller.reportError(controller.text(R.string.card_codec_failed, arrayOf(error.message.orEmpty())), 0)
        }
    }
}
