/*
 * Clears the source-chooser flag, then runs startPhone, so the chooser is already closed even if
 * startPhone throws.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ChooseSourceStartPhoneAction(
    private val startPhone: () -> Unit,
    private val chooseSource: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        chooseSource.value = false
        startPhone()
    }
}
