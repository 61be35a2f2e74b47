/*
 * Click action that clears focus, then launches a picker that accepts any MIME type and returns a
 * list of URIs.
 */
package cn.draridex.jiyi

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.ui.focus.FocusManager

private class PickAttachmentAction(
    private val focus: FocusManager,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        picker.launch(arrayOf("*/*"))
    }
}
