/*
 * Shows the naming-rule hint under the speaker name, only when a non-blank name has been entered
 * and is judged invalid, so an empty field shows no hint.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SpeakerNameSheetRuleText(
    private val valid: Boolean,
    private val nameState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        if (nameState.value.isNotBlank() && !valid) {
            Text(stringResource(R.string.editor_name_rule))
        }
    }
}
