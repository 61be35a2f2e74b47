/*
 * Callable that hands the page state and the "manage" page name to openRecorderPage.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class OpenManagePage(private val page: MutableState<String>) : () -> Unit { override fun
    invoke() = openRecorderPage(page, "manage") }
