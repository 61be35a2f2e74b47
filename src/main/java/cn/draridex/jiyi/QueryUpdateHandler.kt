/*
 * Stores each new string it receives into the shared query state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class QueryUpdateHandler(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { query.value = value }
}
