/*
 * Reads audio parameters for a recording file and fingerprints its contents. probeRecordingAudio
 * first tries PcmWaveSource, then falls back to MediaExtractor for track format and to
 * MediaMetadataRetriever for missing duration or bitrate. It records size and modification time in
 * the result. recordingFileChecksum uses those two values to refuse hashing a file that has
 * changed since it was probed, so it should be called with the result of a probe.
 */
package cn.draridex.jiyi

import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.ensureActive

fun probeRecordingAudio(file: File?): RecordingAudioParameters {
    // Missing, non-regular or empty files yield a result with no file, which recordingFileChecksum
    // rejects.
    if (file == null || !file.isFile || file.length() <= 0L) return RecordingAudioParameters(file = null)
    val fileSize = file.length()
    val modified = file.lastModified()
    PcmWaveSource.inspect(file)?.let { wave ->
        return RecordingAudioParameters(
            file, fileSize, modified,
            wave.bytes * 1000 / (wave.sampleRate.toLong() * wave.channels * 2),
            "audio/raw", wave.sampleRate, wave.channels,
            wave.sampleRate * wave.channels * 16, 16, false, "PCM S16LE",
        )
    }
    val extractor = MediaExtractor()
    return try {
        extractor.setDataSource(file.absolutePath)
        val formats = (0 until extractor.trackCount).map(extractor::getTrackFormat)
        // The first audio track wins; a file with no audio track throws here and falls into the
        // failed result.
        val format = formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            ?: error("No audio track")
        val durationUs = format.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
            ?.getLong(MediaFormat.KEY_DURATION)
        val pcmEncoding = format.positiveIntOrNull("pcm-encoding")
        // The explicit bit depth is used when present; otherwise it is inferred from the PCM
        // encoding, and compressed codecs usually end up null.
        val bitsPerSample = format.positiveIntOrNull("bits-per-sample") ?: when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 8
            AudioFormat.ENCODING_PCM_16BIT -> 16
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
            AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 32
            else -> null
        }
        val compressed = MediaMetadataRetriever()
        val compressedInfo = try {
            compressed.setDataSource(file.absolutePath)
            compressed.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() to
                compressed.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()
        } catch (e: Exception) {
            null to null
        } finally {
            compressed.release()
        }
        RecordingAudioParameters(
            file,
            fileSize,
            modified,
            durationUs?.div(1_000) ?: compressedInfo.first,
            format.getString(MediaFormat.KEY_MIME),
            format.positiveIntOrNull(MediaFormat.KEY_SAMPLE_RATE),
            format.positiveIntOrNull(MediaFormat.KEY_CHANNEL_COUNT),
            format.positiveIntOrNull(MediaFormat.KEY_BIT_RATE)
                ?: compressedInfo.second?.takeIf { it > 0 && formats.size == 1 && formats.single().getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true },
            bitsPerSample,
            false,
            audioCodecName(format.getString(MediaFormat.KEY_MIME), pcmEncoding),
        )
    } catch (e: Exception) {
        // Any extractor failure keeps the file facts but marks the probe as failed.
        RecordingAudioParameters(
            file, fileSize, modified,
            failed = true,
        )
    } finally {
        extractor.release()
    }
}

/**
 * Absent keys, values that getInteger cannot read, and zero or negative values all become null.
 */
private fun MediaFormat.positiveIntOrNull(key: String): Int? =
    if (!containsKey(key)) null
    else runCatching { getInteger(key) }.getOrNull()?.takeIf { it > 0 }

private fun audioCodecName(mime: String?, pcmEncoding: Int?): String? = when (mime) {
    "audio/raw" -> when (pcmEncoding) {
        AudioFormat.ENCODING_PCM_8BIT -> "PCM U8"
        AudioFormat.ENCODING_PCM_16BIT -> "PCM S16LE"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> "PCM S24LE"
        AudioFormat.ENCODING_PCM_32BIT -> "PCM S32LE"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM F32LE"
        else -> "PCM"
    }
    MediaFormat.MIMETYPE_AUDIO_AAC -> "AAC"
    MediaFormat.MIMETYPE_AUDIO_AMR_NB -> "AMR-NB"
    MediaFormat.MIMETYPE_AUDIO_AMR_WB -> "AMR-WB"
    MediaFormat.MIMETYPE_AUDIO_AC3 -> "AC-3"
    MediaFormat.MIMETYPE_AUDIO_EAC3 -> "E-AC-3"
    "audio/alac" -> "ALAC" // MediaFormat.MIMETYPE_AUDIO_ALAC, absent from the SDK stubs here
    MediaFormat.MIMETYPE_AUDIO_FLAC -> "FLAC"
    MediaFormat.MIMETYPE_AUDIO_MPEG -> "MP3"
    "audio/mpeg-L1" -> "MPEG Layer I"
    "audio/mpeg-L2" -> "MPEG Layer II"
    MediaFormat.MIMETYPE_AUDIO_OPUS -> "Opus"
    MediaFormat.MIMETYPE_AUDIO_VORBIS -> "Vorbis"
    else -> mime
}

suspend fun recordingFileChecksum(parameters: RecordingAudioParameters): String {
    val file = checkNotNull(parameters.file)
    // The size and modification time must match the probe, both before and after reading, or check
    // throws IllegalStateException.
    fun File.checkUnchanged() = check(
        length() == parameters.size && lastModified() == parameters.modified,
    )
    file.checkUnchanged()
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            // Checking for cancellation once per 64 KiB chunk lets a cancelled coroutine stop
            // hashing a large file.
            coroutineContext.ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    file.checkUnchanged()
    // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest yields 64
    // characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
