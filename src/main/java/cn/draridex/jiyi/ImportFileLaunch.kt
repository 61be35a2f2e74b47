/*
 * Opens the import picker limited to plain-text, CSV and generic binary MIME types, which delivers
 * an optional Uri result.
 */
package cn.draridex.jiyi

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

private class ImportFileLaunch(private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit { override fun invoke() { importLauncher.launch(arrayOf("text/plain", "text/csv", "application/octet-stream")) }
}
