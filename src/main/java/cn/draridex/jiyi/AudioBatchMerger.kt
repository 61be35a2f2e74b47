package cn.draridex.jiyi

import android.content.Context
import android.media.MediaExtractor
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object AudioBatchMerger {
    private suspend fun mergeMp3(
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
            val singleIsMp3 = single != null && MediaExtractor().let { extractor ->
                try {
                    extractor.setDataSource(single.absolutePath)
                    // Only a single-track audio/mpeg file is copied as is. Anything else is
                    // re-encoded.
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
                            coroutineContext.ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            val now = SystemClock.elapsedRealtime()
                            // Progress is reported at most every 250 ms.
                            if (now - lastReport >= 250) {
                                // The divisor is at least 1, so an empty file cannot divide by
                                // zero.
                                onProgress((done.toDouble() / source.length().coerceAtLeast(1L)).coerceIn(0.0, 1.0))
                                lastReport = now
                            }
                        }
                    }
                }
                RandomAccessFile(part, "rw").use { it.fd.sync() }
                // An empty source copies zero bytes and is rejected rather than saved as an empty
                // file.
                if (done <= 0L || !part.renameTo(target)) {
                    throw IllegalStateException(context.getString(R.string.merge_error_save))
                }
                onProgress(1.0)
                return@withContext target
            }
            val durations = sources.map { audioDuration(it).coerceAtLeast(0) }
            val totalDuration = durations.sum()
            var finishedDuration = 0L
            // 所有来源按 16 kHz 单声道 PCM 送入编码器。
            StreamingMp3Encoder.write(part) { send ->
                sources.forEachIndexed { index, source ->
                    try {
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
                            // Each 2 bytes form one little-endian 16-bit sample, and a trailing
                            // odd byte is dropped.
                            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
                            send(Mp3PcmChunk(pcm, 16000, 1))
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown unwrapped so it is not reported as a failure of
                        // this source.
                        if (e is CancellationException) throw e
                        throw IllegalStateException(context.getString(R.string.merge_error_failed, index + 1, e.localizedMessage), e)
                    }
                    // A source counts as finished only after it has been fully decoded.
                    finishedDuration += durations[index]
                }
            }
            // Flush the encoded data to disk before the rename, so the target never appears with
            // missing bytes.
            RandomAccessFile(part, "rw").use { it.fd.sync() }
            // 写完并同步后再重命名为目标文件。
            if (part.length() <= 0L || !part.renameTo(target)) {
                throw IllegalStateException(context.getString(R.string.merge_error_save))
            }
            onProgress(1.0)
            target
        } finally {
            // After a successful rename the part file no longer exists, so this only removes
            // leftovers from a failed or cancelled merge.
            part.delete()
        }
    }

}
