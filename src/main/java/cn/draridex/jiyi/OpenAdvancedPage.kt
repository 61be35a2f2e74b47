/*
 * Callable that hands the page state and the "advanced" page name to openRecorderPage.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class OpenAdvancedPage(private val page: MutableState<String>) : () -> Unit { override fun
    invoke() = openRecorderPage(page, "advanced") }
