/*
 * Draws one row of the audio import list as a card. It casts the item at index i to ImportAudio
 * and compares its path with the drag state's path to decide whether this row is being dragged. A
 * dragged card is raised, shifted by the drag offset, tinted and given elevation, while every
 * other row keeps flat default styling. The inner content gets the same drag, sizes, state and
 * model, so it can start drags and act on the row.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.text.DateFormat

@Composable
private fun LazyItemScope.AudioImportItem(
    i: Int,
    items: List<Any?>,
    drag: AudioImportDrag,
    dates: DateFormat,
    sizes: State<Map<String, Long>>,
    state: AudioImportState,
    model: AudioImportModel
) {
    // A cast failure is thrown if the item at i is not an ImportAudio.
    val audio = items[i] as ImportAudio
    val active = drag.path == audio.path
    Card(
        // The dragged row is lifted above its neighbours and follows the drag offset.
        modifier = if (active) {
            Modifier
                .zIndex(1f)
                .graphicsLayer {
                    translationY = drag.translation(audio.path)
                    // A 2% scale-up on both axes makes the picked-up card look lifted.
                    scaleX = 1.02f
                    scaleY = 1.02f
                }
        } else {
            Modifier
        },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (active) {
                recorderSoftGreen
            } else {
                recorderSurface
            }
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (active) {
                8.dp
            } else {
                0.dp
            }
        ),
    ) {
        AudioImportItemContent(
            audio,
            dates,
            i,
            sizes,
            state,
            drag,
            model
        )
    }
}
