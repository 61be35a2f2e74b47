/*
 * Handles a click on a recent file by choosing exactly one of three actions.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import java.io.File

internal class CardRecentFilesPreviewOrSync(
    private val playable: File?,
    private val item: CardSyncItem?,
    private val model: RecordingCardModel,
    private val entry: CardFile,
    private val preview: MutableState<File?>,
    private val details: MutableState<CardSyncItem?>,
) : () -> Unit {
    override fun invoke() {
        // Checked in order: a playable file goes to preview, a SAVED item goes to details, and
        // anything else, including a null item, goes to model.syncFile.
        when {
            playable != null -> preview.value = playable
            item?.status == CardSyncStatus.SAVED -> details.value = item
            else -> model.syncFile(entry)
        }
    }
}
