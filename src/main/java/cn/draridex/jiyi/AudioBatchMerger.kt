/*
 * Merges audio files into one MP3 and decodes any supported audio file to PCM chunks. mergeMp3
 * runs mergeMp3Sources, which writes into a sibling ".merge-part" file and renames it onto the
 * target only after syncing it. A lone MP3 is copied byte for byte; otherwise each source goes
 * through decode and its little-endian 16-bit output is sent to StreamingMp3Encoder. decode tries
 * PcmWaveSource first, then AsyncAudioDecoder, then a synchronous MediaCodec loop, and every route
 * passes audio through a MonoResampler whose finish output is written last. Progress values stay
 * within 0..1 and each path ends by reporting 1.0.
 */
package cn.draridex.jiyi

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object AudioBatchMerger {
    /**
     * An empty source list fails the require; the returned file is always the target, never the
     * part file.
     */
    private suspend fun mergeMp3Sources(
        sources: List<File>,
        target: File,
        onProgress: suspend (Double) -> Unit,
        context: Context,
    ): File = withContext(Dispatchers.IO) {
        require(sources.isNotEmpty())
        target.parentFile?.mkdirs()
        // 先写入同目录的 part 文件，合并目标不会提前出现产物。
        val part = File("${target.absolutePath}.merge-part")
        try {
            val single = sources.singleOrNull()
            // Only a file with exactly one track whose MIME is audio/mpeg counts, so an MP3 with
            // extra tracks is decoded and re-encoded instead.
            val singleIsMp3 = single != null && MediaExtractor().let { extractor ->
                try {
                    extractor.setDataSource(single.absolutePath)
                    extractor.trackCount == 1 && extractor.getTrackFormat(0).getString("mime") == "audio/mpeg"
                } finally {
                    extractor.release()
                }
            }
            if (singleIsMp3) {
                val source = checkNotNull(single)
                // 单个 MP3 无须解码再重编，直接复制。
                var done = 0L
                var lastReport = 0L
                FileInputStream(source).buffered().use { input ->
                    FileOutputStream(part).buffered().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked once per 64 KiB block so cancellation stops the copy between
                            // reads.
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            val now = SystemClock.elapsedRealtime()
                            // Progress is throttled to one report per 250 ms; e.g. 5 MiB copied of
                            // a 10 MiB source reports 0.5, and coerceAtLeast(1) avoids dividing by
                            // zero for an empty source.
                            if (now - lastReport >= 250) {
                                onProgress((done.toDouble() / source.length().coerceAtLeast(1L)).coerceIn(0.0, 1.0))
                                lastReport = now
                            }
                        }
                    }
                }
                // The streams are closed by now, so a separate rw handle is opened just to flush
                // the part file's data to storage before it is renamed.
                RandomAccessFile(part, "rw").use { it.fd.sync() }
                // Zero copied bytes or a false renameTo result is reported as a save error rather
                // than leaving an empty target.
                if (done <= 0L || !part.renameTo(target)) {
                    throw IllegalStateException(context.getString(R.string.merge_error_save))
                }
                onProgress(1.0)
                return@withContext target
            }
            // Durations below zero are clamped to 0 so they cannot shrink the total used for
            // weighting.
            val durations = sources.map { audioDuration(it).coerceAtLeast(0) }
            val totalDuration = durations.sum()
            var finishedDuration = 0L
            // 所有来源按 16 kHz 单声道 PCM 送入编码器。
            StreamingMp3Encoder.write(part) { send ->
                sources.forEachIndexed { index, source ->
                    try {
                        // Example: durations 60 s and 40 s give a total of 100 s, so halfway
                        // through the second source the overall value is (60 + 40 × 0.5) / 100 =
                        // 0.8; with no durations, two sources at index 1 and fraction 0.5 give (1
                        // + 0.5) / 2 = 0.75.
                        decode(
                            context,
                            source,
                            { fraction: Double ->
                                // 有总时长时按时长加权，否则按文件个数平均。
                                val overall = if (totalDuration > 0L) {
                                    (finishedDuration + durations[index] * fraction) / totalDuration
                                } else {
                                    (index + fraction) / sources.size
                                }
                                onProgress(overall.coerceIn(0.0, 1.0))
                            },
                        ) { data ->
                            val pcm = ShortArray(data.size / 2)
                            // Each pair of bytes is read as one little-endian signed sample; an
                            // odd trailing byte is dropped by the integer division above.
                            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
                            send(Mp3PcmChunk(pcm, 16000, 1))
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown unchanged so it is not reported as a merge
                        // failure; any other error is wrapped with the 1-based source number.
                        if (e is CancellationException) throw e
                        throw IllegalStateException(context.getString(R.string.merge_error_failed, index + 1, e.localizedMessage), e)
                    }
                    // Advanced only after a source finishes, so the weighted progress of the next
                    // source starts from the sum of all earlier durations.
                    finishedDuration += durations[index]
                }
            }
            // Same sync-then-rename order as the copy path, so the target only appears once the
            // encoded data is on disk.
            RandomAccessFile(part, "rw").use { it.fd.sync() }
            // 写完并同步后再重命名为目标文件。
            if (part.length() <= 0L || !part.renameTo(target)) {
                throw IllegalStateException(context.getString(R.string.merge_error_save))
            }
            onProgress(1.0)
            target
        } finally {
            // After a successful rename the part file no longer exists; on failure or cancellation
            // this removes whatever was partly written.
            part.delete()
        }
    }

    suspend fun mergeMp3(
        context: Context,
        sources: List<File>,
        target: File,
        onProgress: suspend (Double) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        mergeMp3Sources(sources, target, onProgress, context)
    }

    /**
     * Delegates to mergeWavParts with the same sources and target.
     */
    suspend fun merge(context: Context, sources: List<File>, target: File): File = withContext(Dispatchers.IO) {
        mergeWavParts(sources, target, context)
    }

    /**
     * Chunks reach write in source order, and write is called one last time with the resampler's
     * finish output.
     */
    internal suspend fun decode(
        context: Context,
        source: File,
        onProgress: suspend (Double) -> Unit = {},
        write: suspend (ByteArray) -> Unit
    ) {
        // When inspect returns a source, it is read directly and MediaExtractor is never opened.
        PcmWaveSource.inspect(source)?.let { pcmSource ->
            val resampler = MonoResampler(pcmSource.sampleRate)
            // The handler keeps its throttling state across blocks, and progress is measured
            // against pcmSource.bytes.
            pcmSource.read(waveChunkHandler(pcmSource, write, resampler, pcmSource.bytes, onProgress))
            write(resampler.finish())
            onProgress(1.0)
            return
        }
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(source.absolutePath)
            // The first track whose MIME starts with "audio/" is used; video or other tracks are
            // ignored, and a file with none fails.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException(context.getString(R.string.merge_error_no_track))
            extractor.selectTrack(trackIndex)
            val sourceFormat = extractor.getTrackFormat(trackIndex)
            // Stays 0 when the container has no duration, which makes the synchronous loop report
            // 0.0 until the final 1.0.
            val totalDurationUs = if (sourceFormat.containsKey(MediaFormat.KEY_DURATION)) {
                sourceFormat.getLong(MediaFormat.KEY_DURATION)
            } else {
                0L
            }
            // Requests 16-bit output; the decoder may still report float, which the output-format
            // branch accepts.
            sourceFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)

            if (AsyncAudioDecoder.supports(sourceFormat)) {
                // Filled in by the chunk handler; if decoding yields no chunk it stays null and
                // the checkNotNull below throws.
                var resampler: MonoResampler? = null
                AsyncAudioDecoder.decode(
                    extractor = extractor,
                    format = sourceFormat,
                    write = asyncChunkHandler(
                        getResampler = { resampler },
                        setResampler = { resampler = it },
                        write = write,
                        onProgress = onProgress,
                        totalDurationUs = totalDurationUs
                    )
                )
                write(checkNotNull(resampler).finish())
                onProgress(1.0)
                return
            }
            codec = MediaCodec.createDecoderByType(sourceFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(sourceFormat, null, null, 0)
            codec.start()

            // Stays 0 until the decoder reports its output format
            var channelCount = 0
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            val bufferInfo = MediaCodec.BufferInfo()
            var resampler: MonoResampler? = null
            var inputDone = false
            var outputDone = false
            // Holds elapsedRealtime milliseconds and is refreshed on every queued input or
            // released output, so 30 s without either ends decoding with a timeout error.
            var lastActivityUs = SystemClock.elapsedRealtime()
            var lastProgressUs = 0L
            var decodedSamples = 0L
            while (!outputDone) {
                coroutineContext.ensureActive()
                if (SystemClock.elapsedRealtime() - lastActivityUs >= 30_000L) {
                    throw IllegalStateException(context.getString(R.string.merge_error_decode_timeout))
                }
                var progressed = false

                if (!inputDone) {
                    // A zero timeout polls without blocking, letting the same pass also drain
                    // output.
                    val inputIndex = codec.dequeueInputBuffer(0)
                    if (inputIndex >= 0) {
                        val input = codec.getInputBuffer(inputIndex)!!
                        val bytes = extractor.readSampleData(input, 0)
                        if (bytes < 0) {
                            // Once the extractor runs dry an empty end-of-stream buffer is queued
                            // and input is no longer polled.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, bytes, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                        lastActivityUs = SystemClock.elapsedRealtime()
                        progressed = true
                    }
                }

                // Waits up to 1 ms only when no input was queued this pass, so an idle loop does
                // not spin.
                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, if (progressed) 0L else 1_000L)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A second format change after the resampler exists could change the rate or
                    // channels mid-stream, so it is rejected.
                    if (resampler != null) throw IllegalStateException(context.getString(R.string.merge_error_format_changed))
                    val format = codec.outputFormat
                    channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    if (channelCount !in 1..2) {
                        throw IllegalStateException(context.getString(R.string.merge_error_channels))
                    }
                    pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    } else {
                        AudioFormat.ENCODING_PCM_16BIT
                    }
                    check(pcmEncoding == AudioFormat.ENCODING_PCM_16BIT || pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
                    resampler = MonoResampler(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                } else if (outputIndex >= 0) {
                    try {
                        // Empty and codec-config buffers are skipped for data but still checked
                        // for end of stream and released.
                        if (bufferInfo.size > 0 && bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val output = codec.getOutputBuffer(outputIndex)!!.order(ByteOrder.nativeOrder())
                            output.position(bufferInfo.offset)
                            output.limit(bufferInfo.offset + bufferInfo.size)
                            // A data buffer arriving before any output-format report would leave
                            // channelCount at 0, so it fails here.
                            check(channelCount > 0)
                            // Example: a 4096-byte buffer holds 4096 / 2 / 2 = 1024 stereo 16-bit
                            // frames, or 4096 / 4 / 2 = 512 stereo float frames.
                            val frameCount = bufferInfo.size / (if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2) / channelCount
                            val mono = ShortArray(frameCount) { _ ->
                                var sum = 0
                                repeat(channelCount) {
                                    sum += if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                        (output.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                                    } else {
                                        output.short.toInt()
                                    }
                                }
                                (sum / channelCount).toShort()
                            }
                            // Safe to unwrap because channelCount > 0 means the format branch
                            // already built the resampler.
                            write(checkNotNull(resampler).convert(mono))
                            decodedSamples += mono.size
                            val now = SystemClock.elapsedRealtime()
                            // Example: a buffer at 30 s of a 120 s track reports 0.25.
                            if (now - lastProgressUs >= 250) {
                                onProgress(
                                    if (totalDurationUs > 0) {
                                        (bufferInfo.presentationTimeUs.toDouble() / totalDurationUs).coerceIn(0.0, 1.0)
                                    } else {
                                        0.0
                                    }
                                )
                                lastProgressUs = now
                            }
                        }
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        lastActivityUs = SystemClock.elapsedRealtime()
                    } finally {
                        // Released even when write or progress throws, so the codec never keeps
                        // the buffer.
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }

            // Fails before flushing the resampler when the decoder produced no samples at all.
            if (decodedSamples <= 0) throw IllegalStateException(context.getString(R.string.merge_error_empty))
            write(checkNotNull(resampler).finish())
            onProgress(1.0)
        } finally {
            codec?.run {
                // A failing stop does not prevent release.
                runCatching { stop() }
                release()
            }
            extractor.release()
        }
    }

    /**
     * Feeds each block PcmWaveSource.read gives through decodeChunk. read already reports the
     * fraction of totalBytes consumed, which is passed on as the progress.
     */
    private fun waveChunkHandler(
        wave: PcmWaveSource,
        write: suspend (ByteArray) -> Unit,
        resampler: MonoResampler,
        totalBytes: Long,
        onProgress: suspend (Double) -> Unit
    ): suspend (ShortArray, Double) -> Unit {
        // One LongRef is shared by every call of the returned lambda, so the report throttle
        // carries over between blocks.
        val lastReport = Ref.LongRef()
        return { frames, fraction -> decodeChunk(wave, frames, fraction, write, resampler, lastReport, onProgress) }
    }

    /** Feeds each decoded chunk through decodePcmChunk, keeping the resampler it builds. */
    private fun asyncChunkHandler(
        getResampler: () -> MonoResampler?,
        setResampler: (MonoResampler?) -> Unit,
        write: suspend (ByteArray) -> Unit,
        onProgress: suspend (Double) -> Unit,
        totalDurationUs: Long
    ): suspend (DecodedPcm) -> Unit {
        val lastReport = Ref.LongRef()
        return { pcm ->
            val resampler = Ref.ObjectRef<MonoResampler?>().apply { element = getResampler() }
            decodePcmChunk(pcm, resampler, write, lastReport, onProgress, totalDurationUs)
            setResampler(resampler.element)
        }
    }
}
