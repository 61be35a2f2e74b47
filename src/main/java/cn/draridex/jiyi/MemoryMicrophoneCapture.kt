/*
 * Captures 16 kHz mono 16-bit audio from the phone's built-in microphone only. A background thread
 * hands each block of little-endian PCM bytes to onPcm, together with the block's start time in
 * milliseconds. start() builds and routes the AudioRecord and undoes everything if routing or
 * recording fails. close() stops the loop and releases the recorder. The running flag and
 * maxAmplitude are volatile because the worker writes them while other threads read them.
 */
package cn.draridex.jiyi

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.max

class MemoryMicrophoneCapture(
    private val context: Context,
    private val onPcm: (ByteArray, Long) -> Unit,
    private val onError: (Throwable) -> Unit
) {
    private var input: AudioRecord? = null
    private var worker: Thread? = null
    @Volatile private var running = false
    @Volatile var maxAmplitude: Int = 0
        private set
    fun start() {
        // A second start without a close in between fails here.
        check(input == null)
        val audio = context.getSystemService(AudioManager::class.java)!!
        val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(min > 0)
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(min * 2, 6_400)
        )
        // The recorder is stored before the checks so that close() in the catch below can release
        // it on failure.
        input = record
        try {
            check(record.state == AudioRecord.STATE_INITIALIZED)
            val phone = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            check(phone != null && record.setPreferredDevice(phone)) { "Phone microphone unavailable" }
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            running = true
            worker = Thread({
                try {
                    // Each read of 1,600 samples covers 100 ms.
                    val shorts = ShortArray(1_600)
                    var frameOffset = 0L
                    while (running) {
                        val read = record.read(shorts, 0, shorts.size, AudioRecord.READ_BLOCKING)
                        // close() clears running and stops the recorder, which can end a blocking
                        // read early, and that last result is dropped here.
                        if (!running) break
                        check(read > 0) { "Microphone read failed: $read" }
                        // Capture fails if the system reroutes input away from the built-in mic
                        // during recording.
                        check(record.routedDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            "Phone microphone route changed"
                        }
                        val pcm = ByteArray(read * 2)
                        repeat(read) { index ->
                            val value = shorts[index].toInt()
                            // The low byte goes first, so -2 (0xFFFE) becomes FE then FF.
                            pcm[index * 2] = value.toByte()
                            pcm[index * 2 + 1] = (value shr 8).toByte()
                        }
                        maxAmplitude = pcm16Peak(pcm)
                        val currentOffset = frameOffset
                        frameOffset += read
                        // frameOffset counts samples, and 16 samples make 1 ms, so the block
                        // starting at sample 1,600 is stamped 100.
                        onPcm(pcm, currentOffset / 16)
                    }
                } catch (error: Throwable) {
                    // Failures caused by close() stopping the recorder are not reported.
                    if (running) onError(error)
                } finally {
                    running = false
                    maxAmplitude = 0
                }
            }, "jiyi-card-memory-mic").also { it.start() }
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    fun close() {
        running = false
        runCatching { input?.stop() }
        // The join is skipped when close() runs on the worker itself, for example from onPcm or
        // onError, because a thread cannot wait for itself; otherwise the join waits at most 2 s.
        if (Thread.currentThread() !== worker) worker?.join(2_000)
        input?.release()
        input = null
        worker = null
        maxAmplitude = 0
    }
}
