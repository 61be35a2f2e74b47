/*
 * Starts a document picker for importing terms, after first noting which project the import is
 * for.
 */
package cn.draridex.jiyi

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ImportTermsAction(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val termsProject: MutableState<String>,
    private val termsImportProject: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The current terms project is copied into its own state before the picker opens, so
        // termsImportProject keeps that value even if termsProject changes later.
        termsImportProject.value = termsProject.value
        // application/octet-stream is included so that files whose type the provider does not
        // recognise can also be picked.
        importLauncher.launch(
            arrayOf(
                "text/plain",
                "text/csv",
                "application/octet-stream",
            ),
        )
    }
}
