/*
 * Converts a downloaded card recording into a playable file by first choosing a codec, then taking
 * one of several paths. Non-MP3 bitstreams outside passthrough go to the software decoder, which
 * tries AINS first and falls back to a plain decode. Otherwise the card framing is stripped into a
 * bitstream file. That file is returned as is, merged to WAV, re-encoded to MP3 through AINS, or
 * run through AINS into PCM wrapped as WAV. Any AINS failure other than cancellation is logged and
 * replaced by the result without suppression.
 */
package cn.draridex.jiyi

import android.content.Context
import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

/**
 * Turns a downloaded card recording into a playable file: strips the card framing, decodes or
 * re-encodes the bitstream and, when a noise suppression mode is available, runs it through AINS.
 */
internal suspend fun prepareCardSource(
    request: CardDownload,
    source: File,
    hint: AudioCodec,
    ainsMode: CardAinsMode?,
    mp3Output: Boolean,
    context: Context
): File {
    // RAW requests return the downloaded file untouched, before any framing check or sniffing.
    if (request.format == AudioFormat.RAW) return source
    val framed = RecordingCardDecoder.framed(source)
    // Skip the frame header of a framed source, then sniff the start of the payload.
    val detect = source.inputStream().use { i ->
        if (framed) check(i.read(ByteArray(8)) == 8)
        val buffer = ByteArray(8192)
        // A single read may return fewer bytes than the buffer holds, and -1 at end of stream
        // becomes an empty array, which the MP3 check rejects.
        val bytes = buffer.copyOf(i.read(buffer).coerceAtLeast(0))
        bytes
    }
    // Because && binds tighter than ||, the size check guards both tests: bytes FF FB pass as a
    // frame sync (0xFB and 0xE0 equals 0xE0), and so does a leading "ID3" tag.
    fun mp3Bytes(b: ByteArray) = b.size >= 2 && ((b[0].toInt() and 0xff) == 0xff &&
        (b[1].toInt() and 0xe0) == 0xe0 || b.take(3).toByteArray().contentEquals("ID3".toByteArray()))
    // An explicit codec in the request wins, sniffing is used only when it is unknown, and the
    // hint comes last.
    val codec = when {
        request.codec != AudioCodec.UNKNOWN -> request.codec
        mp3Bytes(detect) -> AudioCodec.MP3
        else -> hint
    }
    if (codec == AudioCodec.UNKNOWN) {
        throw IllegalStateException(context.getString(R.string.card_codec_unknown))
    }
    val ext = when (codec) {
        AudioCodec.MP3 -> "mp3"
        AudioCodec.OPUS -> "opus"
        AudioCodec.LC3 -> "lc3"
        else -> "bin"
    }
    // A source "a/rec.raw" with OPUS gives "a/rec.opus"; a path without ".raw" simply gains the
    // extension.
    val encoded = File(source.path.removeSuffix(".raw") + ".$ext")
    // Passthrough always leaves this false, so passthrough output never goes through AINS.
    val nativeReady = ainsMode != null && request.format != AudioFormat.PASSTHROUGH &&
        CardAinsNative.available()
    // Codecs other than MP3 are decoded by the software codec.
    if (request.format != AudioFormat.PASSTHROUGH && codec != AudioCodec.MP3) {
        if (!CardSoftwareCodec.available()) {
            throw IllegalStateException(context.getString(R.string.card_native_unavailable))
        }
        var frameUs = request.frameUs
        var frameBytes = request.frameBytes
        if (!framed) {
            if (codec == AudioCodec.OPUS && frameBytes == 0) {
                throw IllegalStateException("Bare Opus has no packet boundaries; use a framed source")
            }
            if (codec == AudioCodec.LC3 && frameBytes == 0) {
                // The first probed value becomes frameUs and the second becomes frameBytes.
                val inferred = CardSoftwareCodec.probeLc3(detect)
                    ?: throw IllegalStateException("LC3 frame layout is ambiguous; set frame bytes and duration")
                frameUs = inferred[0]; frameBytes = inferred[1]
            }
            // An unframed source must hold whole frames: 4000 bytes at 40 bytes per frame passes,
            // while 4010 fails.
            if (frameBytes !in 1..4096 || source.length() % frameBytes != 0.toLong()) {
                throw IllegalStateException("Invalid source frame size")
            }
        }
        // The AINS decode is tried first; on any failure except cancellation, control falls
        // through to the plain decode below.
        if (ainsMode != null && nativeReady) {
            try {
                return RecordingCardDecoder.encodeSoftwareDecoded(
                    source, codec, frameUs, frameBytes, framed, mp3Output, ainsMode)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Diagnostics.event("card.ains.decode_failed", e.javaClass.simpleName, true)
            }
        }
        return RecordingCardDecoder.encodeSoftwareDecoded(
            source, codec, frameUs, frameBytes, framed, mp3Output, null)
    }
    if (!nativeReady) {
        RecordingCardDecoder.strip(source, encoded, framed)
        if (request.format == AudioFormat.PASSTHROUGH || mp3Output) return encoded
        // Without noise suppression the stripped bitstream is still converted to WAV.
        val wav = File(source.path.removeSuffix(".raw") + ".wav")
        return AudioBatchMerger.merge(context, listOf(encoded), wav)
    }
    // Reaching here means nativeReady was true, which requires a non-null ainsMode.
    checkNotNull(ainsMode)
    if (mp3Output) {
        // Stage the original bitstream and replace it with the re-encoded file only when encoding
        // succeeds; otherwise the original bitstream is kept as the result.
        val rawMp3 = File(source.path + ".ains-src.mp3")
        val part = File(encoded.path + ".part")
        RecordingCardDecoder.strip(source, rawMp3, framed)
        try {
            try {
                if (encoded.exists()) encoded.delete()
                StreamingMp3Encoder.write(part) {
                    RecordingCardDecoder.PrepareSession(ainsMode, context, rawMp3)(it)
                }
                // Syncing before the rename keeps encoded from ever naming a partly written file.
                RandomAccessFile(part, "rw").use { it.fd.sync() }
                if (!part.renameTo(encoded)) throw IllegalStateException("Cannot save encoded audio")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Diagnostics.event(
                    "card.ains.decode_failed", e.javaClass.simpleName, true
                )
                part.delete()
                if (encoded.exists()) encoded.delete()
                // On failure the stripped original bitstream takes the place of the encoded
                // result.
                if (!rawMp3.renameTo(encoded)) {
                    throw IllegalStateException("Cannot save encoded audio")
                }
            }
        } finally { part.delete(); rawMp3.delete() }
        return encoded
    }
    // The stripped bitstream feeds AINS and also serves as the input for the WAV fallback.
    RecordingCardDecoder.strip(source, encoded, framed)
    val wav = File(source.path.removeSuffix(".raw") + ".wav")
    val pcm = File(source.path + ".pcm.part")
    try {
        pcm.outputStream().buffered().use { pcmOut ->
            RecordingCardDecoder.runWithAins(ainsMode, { RecordingCardDecoder.EncodedSource(
                context, encoded)(it) }, { ss, read -> RecordingCardDecoder.SoftwareSampleWriter(pcmOut)(ss, read) })
        }
        val produced = cardPcmToWav(pcm, wav, 16_000)
        return produced
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Diagnostics.event("card.ains.decode_failed", e.javaClass.simpleName, true)
        pcm.delete()
        // The fallback builds the same WAV as the path without noise suppression.
        return AudioBatchMerger.merge(context, listOf(encoded), wav)
    } finally {
        // The PCM staging file is removed whether conversion succeeded or failed.
        pcm.delete()
    }
}
