/*
 * Cancel button that runs the dismiss callback. It reads the shared saving flag, which SaveClick
 * sets during a save, and stays disabled until that flag clears.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class DismissButton(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val canDismiss = !saving.value
        RecorderTextButton(
            onClick = onDismiss,
            enabled = canDismiss,
        ) {
            Text(stringResource(R.string.editor_cancel))
        }
    }
}
