/*
 * A callable that sets the given menu flag to true each time it runs.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class RecordingOverviewMenuOpen(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
