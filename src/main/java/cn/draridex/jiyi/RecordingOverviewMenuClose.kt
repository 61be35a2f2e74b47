/*
 * A callable that sets the given menu flag to false each time it runs.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RecordingOverviewMenuClose(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
