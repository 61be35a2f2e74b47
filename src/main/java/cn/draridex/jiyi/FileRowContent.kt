/*
 * Draws one card file as a tappable row with a leading icon, the file name, a size-and-status line
 * and a trailing overflow menu. Whether a playable local File exists and the CardSyncItem's status
 * decide both the icon and the status text. The row tap, the more button and the menu items all
 * hand off to helper functions, passing in the shared MutableState holders for preview, details,
 * menu visibility and the pending Wi-Fi entry, so those helpers change what is shown.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Keeps no state of its own: every mutable value arrives from the caller as a MutableState or
 * callback, and name and size are shown exactly as passed.
 */
@Composable
private fun FileRow(
    playable: File?,
    item: CardSyncItem?,
    model: RecordingCardModel,
    entry: CardFile,
    previewState: MutableState<File?>,
    detailsState: MutableState<CardSyncItem?>,
    name: String,
    state: CardUiState,
    size: String,
    menuState: MutableState<Boolean>,
    onOpenRecordPath: (String) -> Unit,
    requestWifiSync: () -> Unit,
    pendingWifiEntry: MutableState<CardFile?>,
    context: Context,
    confirm: (String, () -> Unit) -> Unit
) {
    // The clickable comes before padding, so the padded margins also respond to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { fileRowClick(playable, item, model, entry, previewState, detailsState) }
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The play icon appears only when a playable file exists, otherwise the wave icon; a null
        // description keeps it out of accessibility output.
        Icon(
            painter = painterResource(if (playable == null) R.drawable.ic_console_wave else R.drawable.ic_console_play),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = recorderAccent
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left after the icon and the menu button.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The first match wins, so a playable file beats a SAVED status: a saved item that
            // also has a playable file shows card_sync_saved. The queue text appears only when the
            // sync's active name equals this entry's name.
            val statusRes = when {
                playable != null -> R.string.card_sync_saved
                item?.status == CardSyncStatus.SAVED -> R.string.card_sync_raw_saved
                state.sync.active == entry.name -> R.string.card_sync_queue
                else -> R.string.card_sync_pending
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Invisible copies of every status line keep the box sized for the longest one
                listOf(R.string.card_sync_saved, R.string.card_sync_raw_saved, R.string.card_sync_queue, R.string.card_sync_pending).forEach { res ->
                    Text(
                        "$size · ${stringResource(res)}",
                        modifier = Modifier
                            .alpha(0f)
                            .clearAndSetSemantics { },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Drawn last in the same TopStart box, this visible line sits on top of the
                // invisible copies.
                Text("$size · ${stringResource(statusRes)}", color = recorderMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The Box anchors the dropdown at the more button; opening, toggling and dismissing all go
        // through menuState, which FileMenuItems also receives.
        Box {
            RecorderIconButton({ fileMenuIconClick(menuState) }) { Icon(painterResource(R.drawable.ic_console_more), null, tint = recorderAccent) }
            RecorderDropdownMenu(fileMenuOpen(menuState), { fileMenuDismiss(menuState) }) {
                FileMenuItems(playable, onOpenRecordPath, item, state, entry, menuState, requestWifiSync, pendingWifiEntry, detailsState, model, context, confirm)
            }
        }
    }
}
