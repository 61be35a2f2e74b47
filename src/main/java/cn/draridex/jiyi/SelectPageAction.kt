/*
 * Click callback that sets the shared page state to the fixed key it was built with.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SelectPageAction(private val key: String, private val page: MutableState<String>) : () -> Unit {
    override fun invoke() { select() }

    fun select() {
        page.value = key
    }
}
