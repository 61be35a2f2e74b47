/*
 * Returns a callback that dismisses a pending deletion by clearing its state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private fun clearDeleting(deleting: MutableState<ChatAttachment?>): () -> Unit = { deleting.value = null }
