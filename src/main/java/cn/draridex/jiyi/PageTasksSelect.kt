/*
 * Switches the shared page state to the fixed "tasks" page key.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PageTasksSelect(private val page: MutableState<String>) : () -> Unit { override fun invoke() { page.value = "tasks" }
}
