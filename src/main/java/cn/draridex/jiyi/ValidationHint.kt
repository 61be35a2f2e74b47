/*
 * Shows the name-rule text when the shared name is non-blank but the caller's valid flag is false.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class ValidationHint(
    private val valid: Boolean,
    private val name: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty or whitespace-only name shows no hint.
        if (name.value.isNotBlank() && !valid) {
            Text(stringResource(R.string.editor_name_rule))
        }
    }
}
