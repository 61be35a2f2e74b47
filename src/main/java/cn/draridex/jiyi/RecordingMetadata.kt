/*
 * Works out recording metadata from files and names: duration in milliseconds, start time in epoch
 * milliseconds, and the strings shown in lists. Duration is read straight from a plain PCM WAV
 * header when possible, and otherwise from MediaMetadataRetriever. Start time comes from a
 * timestamp in the file name, and which name format applies depends on the folder the file sits
 * in. Failures give -1 for duration and 0 or null for start times.
 */
package cn.draridex.jiyi

import android.media.MediaMetadataRetriever
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

internal fun audioDuration(file: File): Long {
    if (!file.isFile) return -1
    if (file.extension.equals("wav", ignoreCase = true)) {
        // A canonical 44-byte PCM header gives the duration from byte rate and data size.
        runCatching {
            val header = RandomAccessFile(file, "r").use { ByteArray(44).also(it::readFully) }
            val bytes = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            // Both fields are read as unsigned 32-bit values, so sizes past 2 GB stay positive;
            // for example, dataSize 88200 at byteRate 176400 gives 500 ms.
            val byteRate = bytes.getInt(28).toUInt().toLong()
            val dataSize = bytes.getInt(40).toUInt().toLong()
            // The header must declare a 16-byte fmt chunk, format 1, and a data chunk right at
            // offset 36 whose size fits in the file; any mismatch, or a file shorter than 44
            // bytes, falls through to the retriever.
            if (String(header, 0, 4, Charsets.US_ASCII) == "RIFF" && String(header, 8, 8, Charsets.US_ASCII) == "WAVEfmt " &&
                bytes.getInt(16) == 16 && bytes.getShort(20) == 1.toShort() &&
                String(header, 36, 4, Charsets.US_ASCII) == "data" && byteRate > 0 && dataSize <= file.length() - 44
            ) return dataSize * 1000 / byteRate
        }
    }
    // The retriever is released in finally even when setDataSource throws; a missing or
    // non-numeric duration also gives -1.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1
    } catch (_: Exception) { -1 } finally { retriever.release() }
}
/**
 * Needs exactly 14 digits at the start of the name, followed by the end, a dash or a dot.
 */
private val cardFileTimestamp = Regex("""^([0-9]{14})(?:$|[-.])""")
/**
 * STRICT resolving with uuuu rejects impossible fields such as month 13, which makes
 * cardFileStartedAt return null.
 */
private val cardFileDateFormat: DateTimeFormatter = DateTimeFormatter
    .ofPattern("uuuuMMddHHmmss", Locale.ROOT)
    .withResolverStyle(ResolverStyle.STRICT)
internal fun cardFileStartedAt(name: String): Long? =
    cardFileTimestamp.find(name)?.groupValues?.get(1)?.let {
        runCatching { LocalDateTime.parse(it, cardFileDateFormat).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
    }

internal fun recordedStart(file: File): Long {
    // Any ancestor folder named recording-cards wins over the recordings check below; a card name
    // without a valid timestamp gives 0.
    if (generateSequence(file.parentFile) { it.parentFile }.any { it.name == "recording-cards" }) {
        return cardFileStartedAt(file.name) ?: 0
    }
    // Only files whose direct parent is named recordings are parsed further.
    if (file.parentFile?.name != "recordings") return 0
    // The match is not anchored, so the id may sit anywhere in the name; an id longer than 15
    // characters carries a three-digit millisecond part.
    val id = Regex("""(\d{8}-\d{6})(?:-\d{3})?""").find(file.name)?.value ?: return 0
    return runCatching {
        // Non-lenient parsing rejects out-of-range fields; the time is read in the default time
        // zone.
        SimpleDateFormat(if (id.length > 15) "yyyyMMdd-HHmmss-SSS" else "yyyyMMdd-HHmmss", Locale.US)
            .apply { isLenient = false }
            .parse(id)?.time
    }.getOrNull() ?: 0
}

/**
 * Removes only one trailing known extension, ignoring case; other extensions stay in the name.
 */
fun recordingDisplayName(name: String): String = name.replace(
    Regex("""\.(ogg|wav|mp3|m4a|aac|flac|opus|mp4|amr|3gp)$""", RegexOption.IGNORE_CASE),
    ""
)

fun recordingListTitle(name: String, subtitle: String, useSubtitle: Boolean): String =
    if (useSubtitle && subtitle.isNotBlank()) subtitle else recordingDisplayName(name)

/**
 * Whitespace runs become single spaces, and the cut counts code points so a surrogate pair is
 * never split: 25 code points give the first 20 plus an ellipsis.
 */
fun summaryPreview(summary: String): String {
    val normalized = summary.replace(Regex("\\s+"), " ").trim()
    return if (normalized.codePointCount(0, normalized.length) <= 20) normalized
    else normalized.substring(0, normalized.offsetByCodePoints(0, 20)) + "…"
}
