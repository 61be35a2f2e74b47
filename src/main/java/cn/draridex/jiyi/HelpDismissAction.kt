/*
 * Dismisses help by setting helpState to false when invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class HelpDismissAction(private val helpState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setHelpValue(helpState, false)
}
