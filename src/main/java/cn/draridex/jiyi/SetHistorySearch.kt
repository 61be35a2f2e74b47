/*
 * Callback that stores each search string as given, including empty ones, into the held state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SetHistorySearch(
    private val search: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        search.value = it
    }
}
