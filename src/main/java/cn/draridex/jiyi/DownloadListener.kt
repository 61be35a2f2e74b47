/*
 * Mirrors card transfer callbacks into the model by copying the current state and writing the copy
 * to the model's mutable holder. Each callback first calls current(), so a listener left over from
 * an earlier transfer id changes nothing. A WIFI_ error on an AUTO request for an entry of at
 * least 60 KiB starts one retry over BLE after the card reconnects, while other errors clear the
 * transfer and report. On completion the file is finished on the IO dispatcher, a per-device audio
 * profile is stored, local files are reloaded and a completion message is posted.
 */
package cn.draridex.jiyi

import androidx.lifecycle.viewModelScope
import com.evmevel.sdk.AudioCodec
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DownloadListener(
    private val model: RecordingCardModel,
    private val id: Int,
    private val request: CardDownload,
    private val detectedCodec: AudioCodec,
    private val device: CardDevice?,
    private val owner: String,
    private val outputFolder: File?,
    private val recordingTitle: String?,
) : CardTransferListener {
    /**
     * Lets error() launch the BLE fallback at most once per listener, so a later WIFI_ error from
     * the same listener takes the plain error path.
     */
    private var wifiFallbackStarted = false

    // Only the transfer that started this listener may still update the state.
    fun current(): Boolean =
        model.transferId == id && model.state.value.transfer != null

    override fun started(total: Long) {
        if (!current()) return
        model.mutable.value = model.state.value.copy(
            transfer = model.state.value.transfer?.copy(total = total),
        )
    }

    override fun progress(received: Long, total: Long) {
        if (!current()) return
        model.mutable.value = model.state.value.copy(
            transfer = model.state.value.transfer?.copy(received = received, total = total),
        )
    }

    override fun paused(received: Long) {
        if (!current()) return
        model.mutable.value = model.state.value.copy(
            transfer = model.state.value.transfer?.copy(received = received, paused = true),
        )
    }

    override fun wifiStage(stage: String) {
        if (!current()) return
        model.mutable.value = model.state.value.copy(stage = stage)
    }

    override fun wifiClosed() {
        if (current()) model.mutable.value = model.state.value.copy(wifiOpen = false)
    }

    override fun error(message: String) {
        if (!current()) return
        // Example: an AUTO request for a 61440-byte entry (60 * 1024) with a message starting
        // "WIFI_" falls back, while a 61439-byte entry or a BLE request is reported directly.
        if (!wifiFallbackStarted &&
            request.channel == CardChannel.AUTO &&
            request.entry.bytes >= 60 * 1024L &&
            message.startsWith("WIFI_")
        ) {
            wifiFallbackStarted = true
            model.mutable.value = model.state.value.copy(
                stage = model.text(R.string.card_fallback),
            )
            // Wait for the card to reconnect, then retry the download over BLE.
            model.fallbackJob = model.viewModelScope.launch {
                try {
                    // Polls connected every 250 ms, and after 25 s without a connection the
                    // timeout is handled in the TimeoutCancellationException branch.
                    withTimeout(25_000L) {
                        while (!model.state.value.connected) delay(250L)
                    }
                    // Checked again because transferId or transfer can change during the wait.
                    if (!current()) return@launch
                    model.refreshInfo()
                    model.mutable.value = model.state.value.copy(transfer = null, stage = "")
                    // Restarts from offset 0 with resume off, and an UNKNOWN codec is replaced by
                    // the codec detected for this listener.
                    model.download(
                        request.copy(
                            channel = CardChannel.BLE,
                            codec = if (request.codec == AudioCodec.UNKNOWN) detectedCodec else request.codec,
                            offset = 0L,
                            resume = false,
                        ),
                    )
                } catch (cancelled: CancellationException) {
                    // Any other cancellation, such as fallbackJob being cancelled, is rethrown;
                    // only a timeout while this transfer is still current is reported as a
                    // connection timeout.
                    if (cancelled !is TimeoutCancellationException || !current()) throw cancelled
                    model.mutable.value = model.state.value.copy(transfer = null, stage = "")
                    model.error(model.text(R.string.card_connect_timeout))
                } catch (exception: Exception) {
                    model.mutable.value = model.state.value.copy(transfer = null, stage = "")
                    model.error(exception.message.orEmpty())
                }
            }
            return
        }
        model.mutable.value = model.state.value.copy(
            transfer = null,
            stage = "",
        )
        model.error(message)
    }

    override fun complete(file: File, received: Long) {
        if (!current()) return
        // The finishing flag marks the transfer as post-processing while the IO work runs.
        model.mutable.value = model.state.value.copy(
            transfer = model.state.value.transfer?.copy(finishing = true),
        )
        model.viewModelScope.launch {
            try {
                val profile = withContext(Dispatchers.IO) {
                    model.finishDownloadedAudio(
                        owner,
                        outputFolder,
                        request,
                        file,
                        detectedCodec,
                        device,
                        recordingTitle,
                        received,
                    )
                }
                // The profile is saved as JSON under "audio-profile:" plus the device address, and
                // the summary is updated only when it is for the same address and its codec is
                // "MP3".
                if (profile != null && device != null) {
                    model.prefs
                        .edit()
                        .putString("audio-profile:" + device.address, profile.json().toString())
                        .apply()
                    model.state.value.summary?.let { current ->
                        if (current.address == device.address && current.codec == "MP3") {
                            val updated = current.copy(audioProfile = profile)
                            saveCardSummary(model.prefs, updated)
                            model.mutable.value = model.state.value.copy(summary = updated)
                        }
                    }
                }
                // Local files are reloaded even when this transfer is no longer current, but the
                // completion message is posted only if it still is.
                model.loadLocal()
                if (current()) {
                    model.mutable.value = model.state.value.copy(
                        transfer = null,
                        message = model.text(R.string.card_download_complete),
                        stage = "",
                        messageRes = R.string.card_download_complete,
                    )
                }
            } catch (exception: Exception) {
                // On failure the transfer is cleared without a current() check.
                model.mutable.value = model.state.value.copy(transfer = null)
                model.loadLocal()
                model.error(model.text(R.string.card_codec_failed, exception.message.orEmpty()))
            }
        }
    }
}
