/*
 * Row-scoped button label that shows one of two string resources, chosen by the deferred flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

private class ButtonLabel(
    private val deferred: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // A true deferred picks dialog_ok; false picks editor_save.
        Text(
            stringResource(if (deferred) R.string.dialog_ok else R.string.editor_save),
        )
    }
}
