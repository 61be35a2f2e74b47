/*
 * Function object that stores the chosen file-type filter in shared state. Null is stored as is.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class AttachmentPoolFileTypeSetter(private val fileType: MutableState<AttachmentFileType?>) :
    (AttachmentFileType?) -> Unit {
    override fun invoke(type: AttachmentFileType?) {
        fileType.value = type
    }
}
