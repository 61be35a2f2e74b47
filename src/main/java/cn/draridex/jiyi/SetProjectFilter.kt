/*
 * Callback that stores the given project filter into the held state; a null argument is stored as
 * null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SetProjectFilter(
    private val projectFilter: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(it: String?) {
        projectFilter.value = it
    }
}
