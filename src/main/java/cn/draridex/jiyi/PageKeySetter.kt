/*
 * Sets the shared page state to the key fixed at construction.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PageKeySetter(private val key: String, private val page: MutableState<String>) : () -> Unit { override fun invoke() { page.value = key } }
