/*
 * Draws the content of the sync panel's button inside a row: a 22 dp refresh icon, an 8 dp gap,
 * and then a label chosen from the card's connection state and the current sync phase.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.CardSyncPanelRecorderButton(
  state: CardUiState,
  sync: CardSyncUi,
) {
  Icon(
    painter = painterResource(R.drawable.ic_console_refresh),
    contentDescription = null,
    modifier = Modifier.size(22.dp),
  )
  Spacer(Modifier.width(8.dp))
  Text(
    text = stringResource(
      when {
        // Connection is checked first, so a disconnected card always shows the connect label
        // whatever the phase; the resume and retry labels apply only once the card is connected.
        !state.connected -> R.string.card_sync_connect
        sync.phase == CardSyncPhase.PAUSED -> R.string.card_sync_resume
        sync.phase == CardSyncPhase.ERROR -> R.string.card_sync_retry
        else -> R.string.card_sync_now
      },
    ),
  )
}
