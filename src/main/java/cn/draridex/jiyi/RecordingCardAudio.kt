/*
 * Converts a raw mono 16-bit PCM file to WAV by writing a 44-byte header and then the PCM bytes
 * into a ".part" file beside the target, and renaming that file to the target name only after both
 * writes finish. The header writer builds each field from small ASCII and little-endian byte
 * helpers.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.OutputStream

fun cardPcmToWav(pcm: File, wav: File, rate: Int): File {
    // Samples are 2 bytes each, so the length must be even, and empty input is rejected.
    require(rate > 0 && pcm.length() > 0 && pcm.length() % 2 == 0L)
    // The RIFF chunk size (data + 36 header bytes) must fit in an unsigned 32-bit field
    require(pcm.length() <= 0xFFFFFFFFL - 36)
    val tmp = File(wav.path + ".part")
    try {
        tmp.outputStream().buffered().use { out ->
            writeCardWavHeader(out, pcm.length(), rate)
            pcm.inputStream().buffered().use { input ->
                input.copyTo(out)
            }
        }
        if (!tmp.renameTo(wav)) throw IllegalStateException("Cannot save WAV")
        return wav
    } finally {
        // On failure this removes the partial file; after a successful rename the ".part" path no
        // longer exists.
        tmp.delete()
    }
}

private fun OutputStream.writeAscii(value: String) = write(value.toByteArray(Charsets.US_ASCII))

private fun OutputStream.writeLittle(value: Long, bytes: Int) {
    // Writes the lowest byte first, so writeLittle(16, 4) emits 10 00 00 00.
    for (shift in 0 until bytes) write(((value shr shift * 8).toInt() and 0xff))
}

// Writes a 44-byte WAV header for mono 16-bit PCM
fun writeCardWavHeader(out: OutputStream, bytes: Long, rate: Int) {
    val chunkBytes = 36 + bytes
    out.writeAscii("RIFF")
    out.writeLittle(chunkBytes, 4)
    out.writeAscii("WAVE")
    out.writeAscii("fmt ")
    out.writeLittle(16, 4)
    out.writeLittle(1, 2)
    out.writeLittle(1, 2)
    out.writeLittle(rate.toLong(), 4)
    // Byte rate is the sample rate times 2 bytes, so 44100 Hz gives 88200.
    out.writeLittle(rate.toLong() * 2, 4)
    // Block align: one 16-bit mono sample is 2 bytes.
    out.writeLittle(2, 2)
    out.writeLittle(16, 2)
    out.writeAscii("data")
    out.writeLittle(bytes, 4)
}
