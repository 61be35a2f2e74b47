/*
 * Lays out two outlined buttons that send SN and BIND_INFO straight to the model, with no confirm
 * step in between, unlike the bind and unbind buttons.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class SnAndBindInfoButtons(
    private val state: CardUiState,
    private val model: RecordingCardModel
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Both buttons read state.canCommand, so they are always enabled or disabled together.
        RecorderOutlinedButton(
            onClick = SnClick(model),
            enabled = state.canCommand
        ) { Text(stringResource(R.string.card_sn)) }
        RecorderOutlinedButton(
            onClick = BindInfoClick(model),
            enabled = state.canCommand
        ) { Text(stringResource(R.string.card_bind_info)) }
    }
}
