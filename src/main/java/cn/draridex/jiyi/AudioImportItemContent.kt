/*
 * Draws one card for an imported audio file in a reorderable lazy list. The class holds the shown
 * items, the shared drag state, the busy state and the model. Each call to invoke reads drag.path
 * to decide whether its card is the one being dragged, which lifts, tints and offsets it. The same
 * drag.path, together with state.busy, disables every card's remove button while a drag or a busy
 * operation is under way. The remove button passes the item's path to model.remove.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The callers own the four constructor values; the card reads items, drag and state and only calls
 * into the model on remove.
 */
class AudioImportItemContent(
    private val items: List<ImportAudio>,
    private val drag: AudioImportDrag,
    private val state: AudioImportState,
    private val model: AudioImportModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val audio = items[index]
        // Cards are matched to the drag by path, not by index, so the lifted card stays the same
        // while the drag moves items around.
        val isDragging = drag.path == audio.path
        // animateItem is only reachable inside LazyItemScope, hence the with; zIndex 1 keeps the
        // dragged card drawn over the neighbours it is moved across.
        val itemModifier = with(scope) { Modifier.animateItem() }
            .zIndex(if (isDragging) 1f else 0f)
            .graphicsLayer { audioImportDragLayerBlock(drag, audio, isDragging) }
        
        Card(
            modifier = itemModifier,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isDragging) recorderSoftGreen else recorderSurface
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = if (isDragging) 8.dp else 0.dp
            )
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Surface(shape = RoundedCornerShape(8.dp), color = recorderSoftGreen) {
                        audioImportSurfaceContent(index)
                    }
                    Text(
                        text = audio.name,
                        modifier = Modifier.weight(1f),
                        color = recorderInk,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // A path that is not a regular file, such as a missing file or a directory, gives
                // -1 instead of a length.
                val size = File(audio.path).let { with(it) { if (isFile) length() else -1L } }
                Text(
                    text = fileSizeText(size),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                
                // An unrecognised or empty timeSource falls back to the unknown label, and the
                // formatted date is appended only when time is positive, so time 0 shows the label
                // alone.
                val timeText = stringResource(
                    when (audio.timeSource) {
                        "created" -> R.string.import_sort_created
                        "modified" -> R.string.import_time_modified
                        "recorded" -> R.string.import_time_recorded
                        else -> R.string.import_time_unknown
                    }
                ) + if (audio.time > 0) {
                    " · " + DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                    ).format(Date(audio.time))
                } else ""
                
                Text(text = timeText, color = recorderMuted, fontSize = 12.sp)
                
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Zero counts as a known duration and is formatted; only negative values show
                    // the unknown text.
                    val durationText = if (audio.durationMs >= 0) {
                        recordingTime(audio.durationMs)
                    } else {
                        stringResource(R.string.import_duration_unknown)
                    }
                    
                    Text(
                        text = durationText,
                        modifier = Modifier.weight(1f),
                        color = recorderMuted,
                        fontSize = 12.sp
                    )
                    
                    // The button's accessibility description and its visible text come from the
                    // same string formatted with the file name.
                    val removeDescription = stringResource(R.string.import_remove, audio.name)
                    RecorderTextButton(
                        onClick = audioImportRemoveAction(model, audio),
                        modifier = Modifier.semantics {
                            contentDescription = removeDescription
                        },
                        enabled = !state.busy && drag.path == null
                    ) {
                        Text(stringResource(R.string.import_remove, audio.name))
                    }
                }
            }
        }
    }
}

/** The dragged card follows the pointer and is scaled up 2% so it looks lifted. */
private fun GraphicsLayerScope.audioImportDragLayerBlock(drag: AudioImportDrag, audio: ImportAudio, isDragging: Boolean) {
    // Cards that are not dragged leave the layer at its default offset and scale.
    if (!isDragging) return
    // The offset comes from the drag state for this path, so the card tracks the pointer rather
    // than its slot in the list.
    translationY = drag.translation(audio.path)
    scaleX = 1.02f
    scaleY = 1.02f
}

/** The card's 1-based position in the import order. */
@Composable
private fun audioImportSurfaceContent(index: Int) {
    // index is 0-based, so the first card shows 1.
    Text(
        text = "${index + 1}",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = recorderDarkGreen,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Removal is keyed by path, the same key used to match the drag.
 */
private fun audioImportRemoveAction(model: AudioImportModel, audio: ImportAudio): () -> Unit = { model.remove(audio.path) }
