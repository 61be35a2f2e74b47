/*
 * Lays out a bind and an unbind button whose clicks never reach the model directly: each one hands
 * its label and the real action to confirm first.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class BindButtons(
    private val idle: Boolean,
    private val confirm: (String, () -> Unit) -> Unit,
    private val model: RecordingCardModel
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Each resolved string is both shown on its button and passed to confirm with the click.
        val bind = stringResource(R.string.card_bind)
        val unbind = stringResource(R.string.card_unbind)
        RecorderOutlinedButton(
            onClick = ConfirmBindClick(confirm, bind, model),
            enabled = idle
        ) { BindLabel(bind).invoke(this) }
        // Unbind gets the danger role, and both buttons are enabled only while idle is true.
        RecorderOutlinedButton(
            onClick = ConfirmUnbindClick(confirm, unbind, model),
            enabled = idle,
            role = RecorderActionRole.DANGER
        ) { UnbindLabel(unbind).invoke(this) }
    }
}
