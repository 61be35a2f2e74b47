/*
 * Gets a recording's audio out of the app in one of two ways: saved through the system document
 * picker, or shared with another app through a send chooser. The save button stores the source
 * path in saveable state and then opens the picker. The picker callback reads and clears that
 * path, then copies the bytes into the chosen document on the IO dispatcher. The share function
 * copies the recording into a new cache folder under an export name and passes it on as a
 * FileProvider content URI with read permission. Both ways report failures through
 * RecorderFeedback and rethrow cancellation.
 */
package cn.draridex.jiyi

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecordingAudioSaveButton(
    source: File,
    title: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val extension =
        source.extension.lowercase()
    val mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(
            extension
        ) ?: "audio/*"
    // Path of the file waiting to be written to the picked document
    var copySource by rememberSaveable {
        // Being saveable, the pending path outlives activity recreation while the picker is in
        // front.
        mutableStateOf<String?>(
            null
        )
    }
    val launcher = rememberLauncherForActivityResult(
        contract =
            ActivityResultContracts
                .CreateDocument(
                    mimeType
                )
    ) { uri ->
        val sourcePath = copySource
        // The path is cleared before the result is checked, so a dismissed picker with a null uri
        // still re-enables the button.
        copySource = null
        if (
            uri == null ||
            sourcePath == null
        ) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // checkNotNull turns a missing output stream into an IllegalStateException, which
                // the generic handler below reports as an export error; use closes both streams.
                withContext(
                    Dispatchers.IO
                ) {
                    File(sourcePath).inputStream()
                        .use { input ->
                            checkNotNull(
                                context.contentResolver
                                    .openOutputStream(
                                        uri,
                                        "w"
                                    )
                            ).use { output ->
                                input.copyTo(
                                    output
                                )
                            }
                        }
                }
                TopToast.show(
                    context.getString(
                        R.string.status_recording_saved
                    )
                )
            } catch (
                error: CancellationException
            ) {
                // Rethrown so that leaving the composition stops the copy instead of being
                // reported as a failed save.
                throw error
            } catch (
                error: Exception
            ) {
                RecorderFeedback.show(
                    RecorderFailure(
                        "audio-save",
                        error.localizedMessage.orEmpty(),
                        context.getString(
                            R.string.error_export
                        )
                    )
                )
            }
        }
    }
    // Enabled only while no save is pending, so two picker launches cannot overlap.
    RecorderActionButton(
        text =
            stringResource(
                R.string.import_save_audio
            ),
        onClick = {
            copySource = source.absolutePath
            try {
                // The second argument carries the real extension; for example, a source named
                // "x.M4A" gives "audio.m4a".
                launcher.launch(
                    recordingExportName(
                        title,
                        "audio.$extension"
                    )
                )
            } catch (
                error: Exception
            ) {
                // Clearing the path when the picker cannot start, for example when no app handles
                // document creation, keeps the button from staying disabled.
                copySource = null
                RecorderFeedback.show(
                    RecorderFailure(
                        "audio-save",
                        error.localizedMessage.orEmpty(),
                        context.getString(
                            R.string.error_export
                        )
                    )
                )
            }
        },
        enabled = copySource == null
    )
}

suspend fun shareRecordingAudio(
    context: Context,
    path: String,
    title: String
) {
    try {
        val source = File(path)
        // A missing or zero-length file is reported with an empty detail, and the function returns
        // before any copy.
        if (
            !source.isFile ||
            source.length() == 0L
        ) {
            RecorderFeedback.show(
                RecorderFailure(
                    "audio-share",
                    "",
                    context.getString(
                        R.string.error_share_audio_missing
                    )
                )
            )
            return
        }
        val extension =
            source.extension.lowercase()
        val file = withContext(Dispatchers.IO) {
            // A random subfolder per share keeps repeated shares with the same export name from
            // colliding, since copyTo refuses to overwrite an existing target.
            val directory = File(
                context.cacheDir,
                "exports/audio/${UUID.randomUUID()}"
            )
            directory.mkdirs()
            val exportTitle =
                title.ifBlank {
                    // A blank title falls back to a name derived from the source file name.
                    recordingDisplayName(
                        source.name
                    )
                }
            source.copyTo(
                File(
                    directory,
                    recordingExportName(
                        exportTitle,
                        "audio.$extension"
                    )
                )
            )
        }
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(
                extension
            ) ?: "audio/*"
        // The authority is the package name plus ".files"; if no provider with that authority
        // exposes the cache path, getUriForFile throws, and the generic handler reports it.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file
        )
        val intent = Intent(
            Intent.ACTION_SEND
        ).apply {
            type = mimeType
            putExtra(
                Intent.EXTRA_STREAM,
                uri
            )
            // The ClipData together with the read-grant flag lets the chosen app open the URI
            // after the chooser forwards the intent.
            clipData = ClipData.newRawUri(
                context.getString(
                    R.string.share_audio
                ),
                uri
            )
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        context.startActivity(
            Intent.createChooser(
                intent,
                context.getString(
                    R.string.share_audio
                )
            )
        )
    } catch (
        error: CancellationException
    ) {
        throw error
    } catch (
        error: Exception
    ) {
        // Any other failure, including a failed copy or a failed activity start, is reported with
        // the exception's message.
        RecorderFeedback.show(
            RecorderFailure(
                "audio-share",
                error.localizedMessage.orEmpty(),
                context.getString(
                    R.string.error_export
                )
            )
        )
    }
}
