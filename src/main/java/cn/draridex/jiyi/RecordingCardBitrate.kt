/*
 * Measures an MP3 file frame by frame, finding its sample rate, channel count and bitrate, and
 * scales the bitrate by the ratio of source size to encoded size. inspectCardMp3 skips an ID3v2
 * tag, walks the frame headers, and returns null whenever a check fails or reading throws.
 * estimatedCardMinutes divides a summary's free space by the profile's storageBytesPerSecond.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.RandomAccessFile

fun inspectCardMp3(encoded: File, sourceBytes: Long, sourceName: String): CardAudioProfile? = runCatching {
    RandomAccessFile(encoded, "r").use { file ->
        if (file.length() >= 10) {
            val header = ByteArray(10)
            file.readFully(header)
            // Skip a leading ID3v2 tag; its size is a 28-bit synchsafe integer
            if (String(header, 0, 3, Charsets.US_ASCII) == "ID3") {
                check(header.copyOfRange(6, 10).all { it.toInt() and 0x80 == 0 })
                // Each byte adds 7 bits, so the bytes 00 00 02 01 give 2 × 128 + 1 = 257.
                val payload = header.copyOfRange(6, 10).fold(0) { value, byte ->
                    (value shl 7) or (byte.toInt() and 0x7f)
                }
                // Header flag bit 0x10 marks a 10-byte footer after the tag.
                val footer = if (header[5].toInt() and 0x10 != 0) 10 else 0
                file.seek(10L + payload + footer)
            } else file.seek(0)
        }
        val sampleRates = intArrayOf(44_100, 48_000, 32_000)
        val mpeg1Bitrates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val mpeg2Bitrates = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        var frames = 0
        var duration = 0.0
        var encodedBytes = 0L
        var sampleRate = 0
        var channels = 0
        var bitrate = 0
        var constant = true
        // Walk the MPEG Layer III frame headers until the data runs out
        while (file.filePointer + 4 <= file.length()) {
            val frameStart = file.filePointer
            val header = file.readInt()
            // Version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5; the reserved value 1 fails the
            // check below, and layer value 1 means Layer III.
            val version = header ushr 19 and 0b11
            val layer = header ushr 17 and 0b11
            val bitrateIndex = header ushr 12 and 0b1111
            val rateIndex = header ushr 10 and 0b11
            check(header ushr 21 == 0x7ff && version != 1 && layer == 1 && bitrateIndex in 1..14 && rateIndex < 3)
            val currentSampleRate = sampleRates[rateIndex] / when (version) {
                3 -> 1
                2 -> 2
                else -> 4
            }
            val currentBitrate = (if (version == 3) mpeg1Bitrates else mpeg2Bitrates)[bitrateIndex] * 1000
            val currentChannels = if (header ushr 6 and 0b11 == 0b11) 1 else 2
            // For MPEG-1 at 128 kbps and 44100 Hz, 144 × 128000 / 44100 truncates to 417, plus 1
            // if the padding bit is set.
            val frameLength = ((if (version == 3) 144 else 72) * currentBitrate / currentSampleRate + (header ushr 9 and 1)).toLong()
            // A truncated last frame ends the walk and is not counted.
            if (frameStart + frameLength > file.length()) break
            if (frames == 0) {
                sampleRate = currentSampleRate
                channels = currentChannels
                bitrate = currentBitrate
            }
            check(currentSampleRate == sampleRate && currentChannels == channels)
            constant = constant && currentBitrate == bitrate
            frames++
            duration += (if (version == 3) 1152.0 else 576.0) / currentSampleRate
            encodedBytes += frameLength
            file.seek(frameStart + frameLength)
        }
        check(frames >= 3 && sourceBytes >= encoded.length())
        // For variable bitrate, the average is total frame bits divided by total playing seconds.
        val average = if (constant) bitrate else (encodedBytes * 8 / duration).toInt()
        // With 128 kbps, 16000 encoded bytes per second times a 10:1 source-to-encoded ratio gives
        // 160000.
        CardAudioProfile(average, average / 8.0 * sourceBytes / encoded.length(), sampleRate, channels, constant, sourceName)
    }
}.getOrNull()

fun estimatedCardMinutes(summary: CardSummary): Long? =
    summary.profile?.takeIf { summary.freeMb >= 0 && summary.codec == "MP3" }?.let {
        val bytesPerSecond = it.storageBytesPerSecond
        if (bytesPerSecond.isInfinite() || bytesPerSecond.isNaN() || it.storageBytesPerSecond <= 0.0) null
        else (summary.freeMb * 1_048_576.0 / it.storageBytesPerSecond / 60.0).toLong()
    }
