/*
 * Imports one file for a signed-in account. If no session is stored, it only asks for login.
 * Otherwise it wraps the file in a FileProvider content URI, queues it as a one-item list and
 * hides the card.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class ImportFilesCallback(
    private val context: Context,
    private val requestLoginPrompt: () -> Unit,
    private val imports: AudioImportModel,
    private val showCard: MutableState<Boolean>,
) : (File) -> Unit {
    override fun invoke(file: File) {
        if (AccountSession.read(context) == null) {
            requestLoginPrompt()
        } else {
            // The authority is the package name plus ".files", so the FileProvider must be
            // registered under that authority.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            imports.add(listOf(uri))
            showCard.value = false
        }
    }
}
