/*
 * A callable that sets the shared input-dialog flag to true, so composables reading it recompose.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class OpenInputDialogAction(
    private val switchInputDialog: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        switchInputDialog.value = true
    }
}
