/*
 * Function object that replaces the shared search query with each new text.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class AttachmentPoolQuerySetter(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
