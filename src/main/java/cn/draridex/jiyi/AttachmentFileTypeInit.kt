/*
 * Supplies an initializer for a nullable file-type state that starts as null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private fun attachmentFileTypeInit(): () -> MutableState<AttachmentFileType?> = { mutableStateOf(null) }
