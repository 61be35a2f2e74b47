/*
 * Converts an audio file to MP3 and reports a file's track MIME types. convert runs on the IO
 * dispatcher and picks one of three routes. PCM wave input found by PcmWaveSource.inspect is read
 * directly. Otherwise the first audio track is decoded by AsyncAudioDecoder when it supports the
 * format, or else by a synchronous MediaCodec loop. Each route streams 16-bit sample chunks into
 * StreamingMp3Encoder.write on a ".part" file, which is then renamed to the target. trackTypes and
 * hasAudio each open and release their own extractor.
 */
package cn.draridex.jiyi

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object Mp3Converter {
    /** MIME types of the file's tracks in track order; an extractor failure gives an empty list. */
    fun trackTypes(file: File): List<String> {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty() }
        } catch (e: Exception) {
            emptyList()
        } finally {
            extractor.release()
        }
    }

    /**
     * True only when at least one track is audio and none is video. A file with no tracks gives
     * false because any on an empty list is false, and an extractor exception also gives false.
     */
    fun hasAudio(file: File): Boolean {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            val types = (0 until extractor.trackCount).map { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty() }
            types.any { it.startsWith("audio/") } && types.all { !it.startsWith("video/") }
        } catch (e: Exception) {
            false
        } finally {
            extractor.release()
        }
    }

    suspend fun convert(source: File, target: File): File = withContext(Dispatchers.IO) {
        // Written to a temporary file first and renamed once complete
        val tmp = File(target.absolutePath + ".part")
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            // This route never touches the extractor, but the finally block still releases it.
            val wavSource = PcmWaveSource.inspect(source)
            if (wavSource != null) {
                StreamingMp3Encoder.write(tmp) { encode ->
                    wavSource.read { samples, _ ->
                        encode(Mp3PcmChunk(samples, wavSource.sampleRate, wavSource.channels))
                    }
                }
                // An empty or unrenamable output raises an error; the finally block then deletes
                // the partial ".part" file.
                if (tmp.length() <= 0 || !tmp.renameTo(target)) {
                    error("Cannot save MP3")
                }
                return@withContext target
            }
            extractor.setDataSource(source.absolutePath)
            // Only the first track whose MIME starts with "audio/" is converted; later audio
            // tracks are ignored.
            val audioIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("No audio track")
            val inputFormat = extractor.getTrackFormat(audioIndex)
            extractor.selectTrack(audioIndex)
            // This asks the decoder for 16-bit PCM output, but the synchronous loop below still
            // accepts float output if the decoder reports it.
            inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            if (AsyncAudioDecoder.supports(inputFormat)) {
                StreamingMp3Encoder.write(tmp) { encode ->
                    AsyncAudioDecoder.decode(extractor, inputFormat) {
                        encode(Mp3PcmChunk(it.samples, it.sampleRate, it.channels))
                    }
                }
                if (tmp.length() <= 0 || !tmp.renameTo(target)) {
                    error("Cannot save MP3")
                }
                return@withContext target
            }
            val mime = inputFormat.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            // Assigned before configure and start, so the finally block releases the codec even if
            // either of them throws.
            decoder = codec
            codec.configure(inputFormat, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var rate = 0
            var channels = 0
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            var frames = 0L
            var lastProgress = SystemClock.elapsedRealtime()
            StreamingMp3Encoder.write(tmp) { encode ->
                // Feed the decoder and pass its PCM output to the encoder until end of stream
                while (!outputDone) {
                    coroutineContext.ensureActive()
                    // The watchdog timer resets whenever an input buffer is queued or an output
                    // buffer is handled, so 30 seconds without either aborts the conversion.
                    if (SystemClock.elapsedRealtime() - lastProgress >= 30_000) {
                        error("Audio decoder stalled")
                    }
                    // This flag is set when an input buffer was queued this pass. In that case
                    // output is polled without waiting; otherwise the loop waits up to 1000
                    // microseconds so it does not spin.
                    var frameEncoded = false
                    if (!inputDone) {
                        val inputIndex = codec.dequeueInputBuffer(0)
                        if (inputIndex >= 0) {
                            val input = codec.getInputBuffer(inputIndex)!!
                            val size = extractor.readSampleData(input, 0)
                            // A negative size means the track is exhausted, so an empty buffer
                            // carrying the end-of-stream flag is queued once.
                            if (size < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                            lastProgress = SystemClock.elapsedRealtime()
                            frameEncoded = true
                        }
                    }
                    val outputIndex = codec.dequeueOutputBuffer(info, if (frameEncoded) 0 else 1000)
                    // Rate, channels and encoding are taken from the first format change. A second
                    // change errors because channels is already nonzero, and only mono or stereo
                    // passes.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val newFormat = codec.outputFormat
                        rate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        check(channelCount in 1..2) { "Unsupported channel count" }
                        if (channels != 0) error("Audio format changed midstream")
                        channels = channelCount
                        encoding = if (newFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            newFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                        check(encoding == AudioFormat.ENCODING_PCM_16BIT ||
                            encoding == AudioFormat.ENCODING_PCM_FLOAT
                        )
                    } else if (outputIndex >= 0) {
                        try {
                            // Empty buffers and codec-config buffers produce no samples, but they
                            // are still checked for end of stream and released.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                val output = codec.getOutputBuffer(outputIndex)!!
                                    .order(ByteOrder.nativeOrder())
                                output.position(info.offset)
                                output.limit(info.offset + info.size)
                                // Float input is scaled by 32767 and truncated: 0.5 becomes 16383,
                                // and 1.5 is clamped to 1 and becomes 32767.
                                val samples = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                    // Float PCM is clamped and scaled to 16-bit samples
                                    ShortArray(info.size / Float.SIZE_BYTES) {
                                        (output.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
                                    }
                                } else {
                                    // The buffer uses native byte order as set above, and the
                                    // short view starts at info.offset. For example, 4096 bytes
                                    // yield 2048 samples.
                                    ShortArray(info.size / Short.SIZE_BYTES).also {
                                        output.asShortBuffer().get(it)
                                    }
                                }
                                // channels is zero until a format change arrives, so PCM output
                                // before any format change fails here.
                                check(channels > 0 && samples.size % channels == 0)
                                encode(Mp3PcmChunk(samples = samples, sampleRate = rate, channels = channels))
                                // Frames count per channel, so 2048 stereo samples add 1024.
                                frames += samples.size / channels
                            }
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            lastProgress = SystemClock.elapsedRealtime()
                        } finally {
                            // The buffer goes back to the codec even if encode or a check throws.
                            codec.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                }
                // Throws if the decoder produced no samples before end of stream.
                check(frames > 0) { "Empty audio" }
            }
            check(tmp.length() > 0)
            if (!tmp.renameTo(target)) {
                error("Cannot save MP3")
            }
            target
        } finally {
            decoder?.let {
                // A failing stop is ignored so that release and the rest of the cleanup still run.
                runCatching { it.stop() }
                it.release()
            }
            extractor.release()
            // After a successful rename there is no ".part" file left to delete; on failure this
            // removes the partial output.
            tmp.delete()
        }
    }
}
