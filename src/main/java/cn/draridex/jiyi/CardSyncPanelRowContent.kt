/*
 * Lays out the card sync button's contents inside a row: a refresh icon, a small gap and a label
 * chosen from connection and sync state.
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
private fun RowScope.CardSyncPanelRowContent(
  state: CardUiState,
  sync: CardSyncUi,
) {
  // A null content description marks the icon as decorative, so accessibility services read only
  // the label.
  Icon(
    painterResource(R.drawable.ic_console_refresh),
    null,
    Modifier.size(22.dp),
  )
  Spacer(Modifier.width(8.dp))
  Text(
    stringResource(
      when {
        !state.connected -> R.string.card_sync_connect
        sync.phase == CardSyncPhase.PAUSED -> R.string.card_sync_resume
        sync.phase == CardSyncPhase.ERROR -> R.string.card_sync_retry
        else -> R.string.card_sync_now
      },
    ),
  )
}
