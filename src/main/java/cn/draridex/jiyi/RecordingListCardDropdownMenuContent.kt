/*
 * Builds the items of a recording card's dropdown menu inside a column scope, switching between
 * two views on the shared categoryMenu flag. The category view lists one item per
 * RecordingCategory entry. The main view shows reprocess, share, category and delete items,
 * depending on which flags and callbacks are present. Each item's click handler is one of the
 * small handler classes, kept across recompositions with remember and keyed on the callback it
 * wraps. The menu and categoryMenu states are shared with those handlers, which close the menu or
 * switch its view when clicked.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

internal class RecordingListCardDropdownMenuContent(
    private val reprocessAvailable: Boolean,
    private val onReprocess: () -> Unit,
    private val deleteEnabled: Boolean,
    private val onShareAudio: (() -> Unit)?,
    private val onCategory: ((RecordingCategory) -> Unit)?,
    private val onDelete: () -> Unit,
    private val categoryMenu: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val transcriptionConfirmed: Boolean,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // Mask 0b01010001 equal to 16 marks unchanged input; then, if the composer is skipping,
        // the whole content is skipped and no item is redrawn.
        if ((changed and 0b01010001) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1585205071, changed, -1,
                    "cn.draridex.jiyi.RecordingListCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingListCard.kt:89)"
                )
            }
            val content: @Composable () -> Unit = {
                if (categoryMenu.value) {
                    for (categoryOption in RecordingCategory.entries) {
                        RecorderDropdownMenuItem(
                            { RecordingListCardCategoryLabel(categoryOption)(currentComposer, 0) },
                            remember(onCategory, categoryOption) {
                                RecordingListCardCategoryClick(onCategory, categoryOption, menu)
                            },
                        )
                    }
                } else {
                    if (reprocessAvailable) {
                        RecorderDropdownMenuItem(
                            { RecordingListCardReprocessLabel(transcriptionConfirmed)(currentComposer, 0) },
                            remember(onReprocess) { RecordingListCardReprocessClick(onReprocess, menu) },
                            deleteEnabled,
                        )
                    }
                    if (onShareAudio != null) {
                        RecorderDropdownMenuItem(
                            { Text(stringResource(R.string.recording_share_audio)) },
                            remember(onShareAudio) { RecordingListCardShareClick(onShareAudio, menu) },
                        )
                    }
                    // The category entry appears only when a callback exists; its handler is
                    // remembered without keys and only opens the category view, leaving the menu
                    // itself open.
                    if (onCategory != null) {
                        RecorderDropdownMenuItem(
                            { Text(stringResource(R.string.recording_category)) },
                            remember { RecordingListCardOpenCategoryMenu(categoryMenu) },
                            deleteEnabled,
                        )
                    }
                    // Delete is listed in every main view, whatever the other flags and callbacks
                    // are.
                    RecorderDropdownMenuItem(
                        { Text(stringResource(R.string.recording_delete)) },
                        remember(onDelete) { RecordingListCardDeleteClick(onDelete, menu) },
                        deleteEnabled,
                        true,
                    )
                }
            }
            // A composable lambda is a (Composer, Int) -> Unit at runtime; run it with the given composer.
            @Suppress("UNCHECKED_CAST")
            val render = content as (Composer, Int) -> Unit
            render(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
