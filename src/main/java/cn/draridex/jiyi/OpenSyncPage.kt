/*
 * Callable that hands the page state and the "sync" page name to openRecorderPage.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class OpenSyncPage(private val page: MutableState<String>) : () -> Unit { override fun
    invoke() = openRecorderPage(page, "sync") }
