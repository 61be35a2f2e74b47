/*
 * Builds per-speaker voiceprint evidence from one record's audio. It decodes the audio once and
 * copies 16 kHz samples into each speaker window. Decoding stops early through a private exception
 * once every window is full. Each complete window that passes usable is then run through the
 * speaker embedding extractor. The normalized vectors and window durations are collected per
 * speaker. Every stream, and the extractor itself, is released in finally blocks.
 */
package cn.draridex.jiyi

import android.content.Context
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.ensureActive

internal object VoiceprintAudio {
    private class AudioCollected : RuntimeException()

    suspend fun extract(
        context: Context,
        record: HistoryRecord,
        only: String? = null,
        assets: VoiceprintAssets? = null
    ): Map<String, VoiceprintEvidence> {
        val audio = File(record.audioPath)
        if (!audio.isFile) throw VoiceprintException(R.string.voiceprint_audio_missing)
        /**
         * When only is set, just that speaker's windows are kept.
         */
        val windows = voiceprintWindows(record).filter { only == null || it.speaker == only }
        if (windows.isEmpty()) throw VoiceprintException(R.string.voiceprint_need_segments)
        val modelAssets = assets ?: VoiceprintModels.requireAssets(context)
        /**
         * 16 samples per millisecond at 16 kHz, so a 1,500 ms window gets 24,000 floats.
         */
        val samples = windows.map { FloatArray(((it.endMs - it.startMs) * 16L).toInt()) }
        val filled = IntArray(windows.size)
        var position = 0L
        try {
            AudioBatchMerger.decode(
                context,
                audio
            ) { bytes ->
                // The decoder hands over 16 kHz mono 16-bit little-endian PCM.
                val n = bytes.size / 2
                val pcm = FloatArray(n) { ((bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8)).toShort() / 32_768f }
                val frame = position until (position + n * 1_000 / 16_000)
                windows.forEachIndexed { index, window ->
                    val size = samples[index].size
                    val start = (window.startMs * 16L).toInt()
                    val end = (window.endMs * 16L).toInt()
                    // Overlap of window and chunk in absolute sample indices.
                    val copyStart = maxOf(start.toLong(), frame.first * 16L)
                    val copyEnd = minOf(end.toLong(), (frame.last + 1) * 16L)
                    // Chunks spanning 2,000 ms or more, and chunks not overlapping this window,
                    // are skipped.
                    if (frame.last - frame.first >= 2_000 || copyEnd <= copyStart) return@forEachIndexed
                    // Source indices are made relative to the chunk start and clamped to the n
                    // valid samples.
                    pcm.copyInto(
                        samples[index],
                        copyStart.toInt() - start,
                        (copyStart - frame.first * 16L).toInt().coerceIn(0, n),
                        (copyEnd - frame.first * 16L).toInt().coerceIn(0, n)
                    )
                    // filled records how far the window has been written. Reaching the window end
                    // marks it complete.
                    if (copyEnd == end.toLong()) filled[index] = size else {
                        val advanced = ((copyEnd - start) / 16L).toInt()
                        if (advanced > filled[index]) filled[index] = advanced
                    }
                }
                position += n * 1_000L / 16_000
                // Once every window is full, this throws to stop the decoder, and the exception is
                // caught just below.
                if (windows.indices.all { filled[it] == samples[it].size }) throw AudioCollected()
            }
        } catch (collected: AudioCollected) {
            // Every window is filled, so decoding stopped early.
        }
        val runtime = VoiceprintRuntime.select(context)
            ?: throw VoiceprintException(R.string.voiceprint_failed)
        runtime.load(modelAssets.runtime)
        val extractor = SpeakerEmbeddingExtractor(
            config = SpeakerEmbeddingExtractorConfig(
                model = modelAssets.model.absolutePath,
                numThreads = 2,
                provider = "cpu"
            )
        )
        val evidence = linkedMapOf<String, VoiceprintEvidence>()
        try {
            windows.forEachIndexed { index, window ->
                coroutineContext.ensureActive()
                // Incomplete or unusable windows are skipped, so a speaker can be missing from the
                // result.
                if (filled[index] != samples[index].size || !usable(samples[index])) return@forEachIndexed
                val stream = extractor.createStream()
                val extracted = try {
                    stream.acceptWaveform(samples[index], 16_000)
                    stream.inputFinished()
                    // A stream that is not ready is skipped, and the finally block still releases
                    // it.
                    if (!extractor.isReady(stream)) return@forEachIndexed
                    VoiceprintMatching.normalize(extractor.compute(stream).toList())
                } finally {
                    stream.release()
                }
                // A speaker with several windows accumulates one vector per window plus their
                // summed duration.
                val previous = evidence[window.speaker] ?: VoiceprintEvidence(emptyList(), 0L)
                evidence[window.speaker] = VoiceprintEvidence(
                    vectors = previous.vectors + listOf(extracted),
                    durationMs = previous.durationMs + window.endMs - window.startMs
                )
            }
        } finally {
            extractor.release()
        }
        return evidence
    }

    /**
     * Splits the samples into 320-sample (20 ms) frames and counts frames with RMS of at least
     * 0.005. It also counts samples at or above 0.999 in magnitude. The window is usable when at
     * least 35% of frames count as speech and clipped samples stay under 5%. For 1,600 samples
     * that is 2 of 5 frames and under 80 clipped samples. An empty array gives false.
     */
    private fun usable(samples: FloatArray): Boolean {
        var speech = 0
        var clipped = 0
        var total = 0
        val frame = 320
        val last = samples.lastIndex
        for (start in 0..last step frame) {
            var sum = 0.0
            val end = minOf(start + frame, samples.size)
            for (index in start until end) {
                sum += samples[index].toDouble() * samples[index]
                if (abs(samples[index]) >= 0.999f) clipped++
            }
            if (sqrt(sum / (end - start)) >= 0.005) speech++
            total++
        }
        return speech >= total * 0.35 && clipped < samples.size / 20
    }
}
