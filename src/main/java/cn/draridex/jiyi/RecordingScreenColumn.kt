/*
 * Draws the recording screen's waiting-for-connection panel: a status text, an indeterminate
 * progress bar, then a row of two buttons. The constructor fixes the callbacks and state, and
 * invoke() only composes them. A changed snapshot, card state or enabled flag therefore needs a
 * new instance.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class RecordingScreenColumn(
    private val onOpenCard: () -> Unit,
    private val phoneStartEnabled: Boolean,
    private val snapshot: RecordingSnapshot,
    private val startPhone: () -> Unit,
    private val cardState: CardUiState,
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.card_waiting_connection),
                color = recorderInk,
                style = MaterialTheme.typography.bodyMedium,
            )
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the 8dp
                // gap.
                RecorderOutlinedButton(onClick = onOpenCard, modifier = Modifier.weight(1f)) {
                    // The label resource is chosen from cardState, so it changes with the card
                    // connection state.
                    Text(stringResource(cardConnectionAction(cardState)))
                }
                // The third argument is true only when phone start is allowed and the snapshot is
                // not preparing.
                RecorderButton(startPhone, Modifier.weight(1f), phoneStartEnabled && !snapshot.isPreparing) { Text(stringResource(R.string.card_start_phone)) }
            }
        }
    }
}
