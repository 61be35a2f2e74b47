/*
 * Records 16 kHz mono audio from the phone's built-in microphone and encodes it to MP3 in a file,
 * on a worker thread that start() launches. Each block the worker reads is encoded and written,
 * and it updates durationMs and maxAmplitude. The block also goes to onAudio as little-endian PCM
 * bytes, with its start offset in milliseconds. pause(), resume() and stop() steer the worker
 * through the gate monitor and the volatile flags, and stop() joins the worker and rethrows any
 * capture failure.
 */
package cn.draridex.jiyi

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.github.axet.lamejni.Lame
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

class PcmRecording(
    private val file: File,
    private val onAudio: (ByteArray, Long) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val preferredInput: AudioDeviceInfo? = null,
    private val onInputConfirmed: (AudioDeviceInfo?) -> Unit = {},
    private val headsetAudioSource: Int = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
    private val phoneAudioSource: Int = MediaRecorder.AudioSource.VOICE_RECOGNITION
) {
    private val gate = Object()
    private var audio: AudioRecord? = null
    @Volatile private var running = false
    @Volatile private var paused = false
    @Volatile private var failure: Throwable? = null
    // Bumped on every pause so the worker can drop a read that overlapped a pause.
    @Volatile private var pauseGeneration = 0
    @Volatile var durationMs = 0L; private set
    @Volatile var maxAmplitude = 0; private set
    private var worker: Thread? = null

    fun start() {
        val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0) { "Audio input unavailable" }
        val preferred = checkNotNull(preferredInput.takeIf { it?.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }) { "Phone microphone unavailable" }
        // The buffer is at least 12,800 bytes, which is 400 ms of 16-bit mono audio at 16 kHz.
        val input = AudioRecord(phoneAudioSource, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum * 2, 12_800))
        audio = input
        check(input.state == AudioRecord.STATE_INITIALIZED) { "Audio input unavailable" }
        check(preferred.let(input::setPreferredDevice)) { "Audio input selection failed" }
        input.startRecording(); check(input.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Check failed." }
        running = true
        worker = Thread({ capture(input) }, "jiyi-audio-writer").also { it.start() }
    }

    private fun capture(input: AudioRecord) {
        var lame: Lame? = null
        try {
            val encoder = Lame().also {
                it.open(1, 16_000, 64, 5)
            }
            lame = encoder
            val pcm = ShortArray(3_200)
            var bytes = 0L
            var confirmed = false
            BufferedOutputStream(FileOutputStream(file), 8_192).use { output ->
                while (running) {
                    synchronized(gate) { while (paused && running) { gate.wait() } }
                    if (!running) break
                    // Taken before the blocking read, so if pause() ran during the read, this
                    // block is discarded even when resume() has already followed.
                    val generation = pauseGeneration
                    val read = input.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                    if (!running) break
                    if (paused) continue
                    if (generation != pauseGeneration) continue
                    check(read > 0) { "Audio capture failed: $read" }
                    check(input.routedDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) { "PHONE_ROUTE_LOST" }
                    // Splits each sample into little-endian bytes, so -2 (0xFFFE) becomes 0xFE and
                    // then 0xFF.
                    val payload = ByteArray(read * 2).also { bytes ->
                        repeat(read) { index ->
                            val sample = pcm[index].toInt()
                            bytes[index * 2] = sample.toByte()
                            bytes[index * 2 + 1] = (sample shr 8).toByte()
                        }
                    }
                    output.write(encoder.encode(pcm, 0, read))
                    output.flush()
                    if (!confirmed) { confirmed = true; onInputConfirmed(input.routedDevice) }
                    maxAmplitude = pcm16Peak(payload)
                    // 16 samples per millisecond at 16 kHz
                    val offsetMs = bytes / 16
                    bytes += read.toLong()
                    durationMs = bytes / 16
                    // Listener exceptions are swallowed so they cannot end the recording.
                    runCatching { onAudio(payload, offsetMs) }
                }
                output.write(encoder.encode(ShortArray(0), 0, 0))
            }
            val flushed = encoder.close(); lame = null
            // Write the encoder's final bytes over the start of the file
            if (flushed.isNotEmpty()) RandomAccessFile(file, "rw").use { it.write(flushed) }
        } catch (error: Throwable) {
            // Stored so stop() can rethrow it after the join, besides reporting it through
            // onError.
            failure = error
            running = false
            onError(error)
        } finally {
            // Closes the encoder only when the normal close above was not reached.
            runCatching { lame?.close() }
        }
    }

    // Resetting maxAmplitude lets a level meter fall to zero while paused.
    fun pause() { synchronized(gate) { pauseGeneration += 1; paused = true; audio?.stop(); maxAmplitude = 0 } }
    fun resume() { synchronized(gate) { audio?.startRecording(); paused = false; gate.notifyAll() } }
    // running is cleared before the notify, so a worker in the pause wait wakes up and exits. A
    // worker still alive after 5 seconds makes stop() throw.
    fun stop() {
        running = false
        synchronized(gate) { paused = false; gate.notifyAll() }
        runCatching { audio?.stop() }
        worker?.join(5_000)
        check(worker?.isAlive != true) { "Audio writer did not finish" }
        failure?.let { throw it }
    }
    // Errors from stop() are ignored, so the AudioRecord is still released when stopping fails.
    fun release() { runCatching { stop() }; audio?.release(); audio = null }
}
