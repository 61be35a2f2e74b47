/*
 * Builds the body of one file row's dropdown menu, adding each entry only when its condition
 * holds. The conditions come from the optional sync item, the card UI state and whether a playable
 * file exists. Each click is wrapped in a small action object. The Wi-Fi sync and details actions
 * are remembered across recompositions, while the others are rebuilt on every pass. Every optional
 * entry sits in its own replace group, so the composer's slot positions stay stable whichever
 * entries appear.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import java.io.File

private class FileRowMenuContent(
    private val playable: File?,
    private val onOpenRecordPath: ((String) -> Unit)?,
    private val item: CardSyncItem?,
    private val state: CardUiState,
    private val entry: CardFile,
    private val menu: MutableState<Boolean>,
    private val requestWifiSync: () -> Unit,
    private val pendingWifiEntry: MutableState<CardFile?>,
    private val details: MutableState<CardSyncItem?>,
    private val model: RecordingCardModel,
    private val context: Context,
    private val confirm: (String, () -> Unit) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Called by the dropdown with its column scope; changed carries the caller's change flags used
     * for skipping.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the flags report no change and the composer allows skipping, the whole body is
        // skipped and the previous output is kept.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -838024197,
                    changed,
                    -1,
                    "cn.draridex.jiyi.CardRecentFiles.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CardSyncUi.kt:300)"
                )
            }
            // This group is always ended at 96, even when the entry is absent, so the groups after
            // it keep their positions.
            composer.startReplaceGroup(441236336)
            // Opening the recording path needs both a playable file and a handler; if either is
            // null, no entry is added.
            if (playable != null && onOpenRecordPath != null) {
                RecorderDropdownMenuItem(
                    text = `ComposableSingletons$CardSyncUiKt`.`lambda-8`,
                    onClick = OpenRecordPathAction(onOpenRecordPath, playable, menu),
                    enabled = false,
                    destructive = false,
                    composer = composer,
                    changed = 6,
                    rememberShape = 12
                )
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(441245573)
            // A null item also passes this test, because null status is not SAVED; only an item
            // already SAVED hides the Wi-Fi entry.
            if (item?.status != CardSyncStatus.SAVED) {
                val info = state.info
                // An entry with 0 bytes, missing card info or no Wi-Fi support gets no Wi-Fi
                // entry, for example bytes = 0L skips it.
                if (info != null && info.supportsWifi && entry.bytes > 0L) {
                    val canDownload = state.canDownload
                    val text = `ComposableSingletons$CardSyncUiKt`.`lambda-9`
                    composer.startReplaceGroup(441256427)
                    // Uses or rather than ||, so every changed() call runs and each key's slot is
                    // recorded on every pass.
                    var invalid =
                        composer.changed(menu) or composer.changed(entry) or composer.changed(
                            requestWifiSync
                        )
                    var rememberedValue: Any? = composer.rememberedValue()
                    // A new WifiSyncAction is built only on first composition or when menu, entry
                    // or requestWifiSync changed; otherwise the cached instance is reused.
                    if (invalid || rememberedValue == Composer.Empty) {
                        rememberedValue = WifiSyncAction(
                            entry,
                            requestWifiSync,
                            menu,
                            pendingWifiEntry
                        )
                        composer.updateRememberedValue(rememberedValue)
                    }
                    val action = rememberedValue as () -> Unit
                    composer.endReplaceGroup()
                    // Its enabled state follows canDownload, unlike the other non-delete entries
                    // here.
                    RecorderDropdownMenuItem(
                        text = text,
                        onClick = action,
                        enabled = canDownload,
                        destructive = false,
                        composer = composer,
                        changed = 6,
                        rememberShape = 8
                    )
                }
            }
            composer.endReplaceGroup()
            // Copied to a local so the null check below smart-casts the value used by the
            // remembered DetailsAction.
            val localItem = item
            composer.startReplaceGroup(441260129)
            if (localItem != null) {
                val text = `ComposableSingletons$CardSyncUiKt`.`lambda-10`
                composer.startReplaceGroup(441263662)
                val invalid = composer.changed(menu) or composer.changed(localItem)
                var rememberedValue = composer.rememberedValue()
                // DetailsAction is rebuilt only when menu or the item changes, the same caching
                // rule as the Wi-Fi action.
                if (invalid || rememberedValue == Composer.Empty) {
                    rememberedValue = DetailsAction(localItem, menu, details)
                    composer.updateRememberedValue(rememberedValue)
                }
                val action = rememberedValue as () -> Unit
                composer.endReplaceGroup()
                RecorderDropdownMenuItem(
                    text = text,
                    onClick = action,
                    enabled = false,
                    destructive = false,
                    composer = composer,
                    changed = 6,
                    rememberShape = 12
                )
            }
            composer.endReplaceGroup()
            // Asks the synchronizer for the item's local copy; a null item or a null result leaves
            // out the show-local entry.
            val local = item?.let { model.synchronizer.local(it) }
            composer.startReplaceGroup(441267101)
            if (local != null) {
                RecorderDropdownMenuItem(
                    text = `ComposableSingletons$CardSyncUiKt`.`lambda-11`,
                    onClick = ShowLocalFileAction(context, local, menu),
                    enabled = false,
                    destructive = false,
                    composer = composer,
                    changed = 6,
                    rememberShape = 12
                )
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(441274556)
            // Preparing is offered only for a SAVED item that has no playable file yet, for
            // example a saved item whose playable is null.
            if (item != null && item.status == CardSyncStatus.SAVED && playable == null) {
                RecorderDropdownMenuItem(
                    text = `ComposableSingletons$CardSyncUiKt`.`lambda-12`,
                    onClick = PrepareSyncAction(model, item, menu),
                    enabled = false,
                    destructive = false,
                    composer = composer,
                    changed = 6,
                    rememberShape = 12
                )
            }
            composer.endReplaceGroup()
            // The confirmation text is formatted with the entry's name on every pass, even when no
            // delete entry ends up shown.
            val delete =
                stringResource(
                    R.string.card_delete_confirm,
                    arrayOf(entry.name),
                    composer,
                    64
                )
            val collection = state.files as Iterable<*>
            val target = entry
            // Deletion is only offered while the entry is still listed on the card.
            run {
                // An empty file list returns at once, so no delete entry appears.
                if (collection is Collection<*> && collection.isEmpty()) {
                    return@run
                }
                val iterator = collection.iterator()
                while (true) {
                    if (!iterator.hasNext()) break
                    val element = iterator.next() as CardFile
                    // A match needs both name and byte count to agree, so a listed file with the
                    // same name but a different size does not count.
                    if (element.name == target.name && element.bytes == target.bytes) {
                        val canDownload = state.canDownload
                        RecorderDropdownMenuItem(
                            text = `ComposableSingletons$CardSyncUiKt`.`lambda-13`,
                            onClick = ConfirmDeleteAction(confirm, delete, menu, model, entry),
                            enabled = canDownload,
                            destructive = true,
                            composer = composer,
                            changed = 3078,
                            rememberShape = 0
                        )
                        // Stops at the first match, so at most one delete entry is added even if
                        // the list holds duplicates.
                        break
                    }
                }
            }
            // Closes the trace section opened at 77, and only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
