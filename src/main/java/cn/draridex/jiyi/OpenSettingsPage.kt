/*
 * Callable that hands the page state and the "settings" page name to openRecorderPage.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class OpenSettingsPage(private val page: MutableState<String>) : () -> Unit { override fun
    invoke() = openRecorderPage(page, "settings") }
