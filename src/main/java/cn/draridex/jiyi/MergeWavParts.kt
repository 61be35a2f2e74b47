/*
 * Decodes every source into a temporary file behind a 44-byte placeholder, then writes a 16-bit
 * mono 16 kHz WAV header and renames the file to the output. The finally block deletes the
 * temporary file, so a failed merge leaves none behind.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

/** Decodes each source to 16 kHz mono PCM and streams it into a single WAV file. */
internal suspend fun mergeWavParts(sources: List<File>, output: File, context: Context): File {
    require(sources.isNotEmpty()); val temporary = File("${output.absolutePath}.merge-part")
    try {
        RandomAccessFile(temporary, "rw").use { raf ->
            raf.setLength(0); raf.write(ByteArray(44))
            sources.forEach { source ->
                try {
                    AudioBatchMerger.decode(context, source) { bytes ->
                        writeMergedChunk(raf, context, bytes)
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown as is, so it never becomes a merge error; other
                    // failures report the 1-based source position.
                    if (error is CancellationException) throw error
                    throw IllegalStateException(context.getString(R.string.merge_error_failed, sources.indexOf(source) + 1, error.localizedMessage), error)
                }
            }
            val dataSize = raf.length() - 44; check(dataSize > 0)
            // Byte rate 32000 is 16000 samples times the 2-byte block align; the RIFF size is
            // dataSize plus the 36 header bytes after the size field.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt((36 + dataSize).toInt()).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(dataSize.toInt()).array()
            // The header goes last because the sizes are known only now; sync flushes before the
            // rename.
            raf.seek(0); raf.write(header); raf.fd.sync()
        }
        if (!temporary.renameTo(output)) throw IllegalStateException(context.getString(R.string.merge_error_save))
    } finally { temporary.delete() }
    return output
}
