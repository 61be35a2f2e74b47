/*
 * Fills a recent file's dropdown menu, picking items from the sync item, its local copy and the UI
 * state. Details shows only for a non-null item, Share only when the synchronizer returns a local
 * file, and Prepare only for a SAVED item with no playable file. Delete always shows but is
 * enabled only while canDownload is true. Each handler closes the shared menu state before acting.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import java.io.File

internal class CardRecentFilesDropdownContent(
    private val item: CardSyncItem?,
    private val menu: MutableState<Boolean>,
    private val playable: File?,
    private val entry: CardFile,
    private val state: CardUiState,
    private val details: MutableState<CardSyncItem?>,
    private val model: RecordingCardModel,
    private val context: Context,
    private val confirm: (String, () -> Unit) -> Unit,
) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Only this handler is remembered, keyed on menu and item; the others are rebuilt on every
        // recomposition.
        if (item != null) {
            RecorderDropdownMenuItem(
                text = ComposableSingletonsCardSyncUiKt.lambda6,
                onClick = remember(menu, item) { CardRecentFilesDetailsItem(item, menu, details) }
            )
        }
        val file = item?.let { model.synchronizer.local(it) }
        if (file != null) {
            RecorderDropdownMenuItem(
                text = ComposableSingletonsCardSyncUiKt.lambda7,
                onClick = CardRecentFilesShare(context, file, menu)
            )
        }
        if (item?.status == CardSyncStatus.SAVED) {
            if (playable == null) {
                RecorderDropdownMenuItem(
                    text = ComposableSingletonsCardSyncUiKt.lambda8,
                    onClick = CardRecentFilesPrepareSync(model, item, menu)
                )
            }
        }
        // The confirm text is resolved here in composition, because stringResource is composable
        // and cannot run inside the click handler.
        val s = stringResource(R.string.card_delete_confirm, entry.name)
        val canDownload = state.canDownload
        RecorderDropdownMenuItem(
            text = ComposableSingletonsCardSyncUiKt.lambda9,
            onClick = CardRecentFilesDeleteConfirm(confirm, s, menu, model, entry),
            enabled = canDownload, destructive = true
        )
    }
}
