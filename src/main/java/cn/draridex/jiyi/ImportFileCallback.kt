/*
 * Imports a picked local file as audio only while an account session exists. Otherwise it just
 * raises the login prompt and leaves the card open.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.internal.Lambda

internal class ImportFileCallback internal constructor(private val context: Context, private val imports: AudioImportModel, private val showLoginDelegate: MutableState<Boolean>, private val showCardDelegate: MutableState<Boolean>) : Lambda<Unit>(1), Function1<File, Unit> {
    override operator fun invoke(file: File) {
        if (AccountSession.read(context) == null) {
            showLoginDelegate.value = true
            return
        }
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // that provider's configured paths.
        imports.add(listOf(FileProvider.getUriForFile(context, "${context.packageName}.files", file)))
        showCardDelegate.value = false
    }
}
