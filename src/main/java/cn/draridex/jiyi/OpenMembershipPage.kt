/*
 * Callable that hands the page state and the "membership" page name to openRecorderPage.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class OpenMembershipPage(private val page: MutableState<String>) : () -> Unit { override fun
    invoke() = openRecorderPage(page, "membership") }
