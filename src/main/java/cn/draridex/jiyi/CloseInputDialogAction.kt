/*
 * The counterpart of OpenInputDialogAction: it sets the shared input-dialog flag back to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class CloseInputDialogAction(
    private val switchInputDialog: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        switchInputDialog.value = false
    }
}
