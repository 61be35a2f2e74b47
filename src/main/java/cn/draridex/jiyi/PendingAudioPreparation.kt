/*
 * Builds the audio file at a pending record's path when it is absent, either by downloading its
 * media link to a side file and converting it, or by merging its listed source files. It fails
 * with a localized message if no file exists afterwards. A shared map gives each output path its
 * own mutex, so concurrent calls for one path run one after another. The extension below reports
 * whether a record still needs this.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Prepares the local audio file of a pending record when it is missing, either by
 * downloading and converting its media link or by merging its source files.
 * Work is serialized per destination path.
 */
object PendingAudioPreparation {
    /**
     * Entries are never removed, so one mutex per distinct path stays for the object's lifetime.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun prepare(
        context: Context,
        item: PendingRecord,
        onProgress: suspend (Double) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        val mutex = locks.getOrPut(item.path) { Mutex() }
        mutex.withLock {
            val output = File(item.path)
            if (!output.isFile && item.mediaUrl.isNotBlank()) {
                val source = File("${item.path}.media")
                // Captured before downloading and compared during and after, so a change in the
                // scoped name stops the work before conversion.
                val scope = AccountSession.scopedName(context, "recorder-pending")
                try {
                    MediaLinkDownload(context).download(item.mediaUrl, source) { copied, total ->
                        currentCoroutineContext().ensureActive()
                        if (scope != AccountSession.scopedName(context, "recorder-pending")) {
                            error("Check failed.")
                        }
                        // The download fills the first half: 30 of 60 bytes gives 0.25, and an
                        // unknown total gives 0.0.
                        onProgress(if (total > 0) copied.toDouble() * 0.5 / total else 0.0)
                    }
                    if (scope != AccountSession.scopedName(context, "recorder-pending")) {
                        error("Check failed.")
                    }
                    onProgress(0.5)
                    Mp3Converter.convert(source, output)
                } catch (error: CancellationException) {
                    throw error
                } catch (failure: MediaLinkFailure) {
                    error(context.getString(failure.resource))
                } catch (_: Exception) {
                    error(context.getString(R.string.media_link_unavailable))
                } finally {
                    source.delete()
                }
            }

            // Reached when there is no link or conversion left no file.
            if (!output.isFile && item.sourcePaths.isNotEmpty()) {
                val sources = item.sourcePaths.map(::File)
                if (sources.any { !it.isFile }) {
                    error(context.getString(R.string.error_original_audio_missing))
                }
                output.parentFile?.mkdirs()
                // Only the MP3 merge receives the progress callback.
                if (output.extension.equals("mp3", ignoreCase = true)) {
                    AudioBatchMerger.mergeMp3(
                        context,
                        sources,
                        output,
                        onProgress,
                    )
                } else {
                    AudioBatchMerger.merge(context, sources, output)
                }
            }
            if (!output.isFile) {
                error(context.getString(R.string.error_original_audio_missing))
            }
            output
        }
    }

}

/**
 * True only when there is a source, no file yet, and no recorded error.
 */
fun PendingRecord.needsLocalPreparation(): Boolean =
    (sourcePaths.isNotEmpty() || mediaUrl.isNotBlank()) && !File(path).isFile && error.isBlank()
