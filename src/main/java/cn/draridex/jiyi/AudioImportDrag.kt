/*
 * Drives long-press reordering of the audio import list. start finds the row under the finger and
 * switches the model to manual sort. move accumulates pointer deltas, and translation offsets the
 * dragged row so it follows the finger. While path is set, DragAutoScroll calls frame on each
 * display frame. frame scrolls near the viewport edges and asks the model to move the row once its
 * center crosses a neighbour.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.isActive

class AudioImportDrag(
    private val list: LazyListState,
    private val model: AudioImportModel,
) {
    /**
     * This is the key of the dragged row, or null when no drag is active. It is Compose state, so
     * a change restarts the frame loop.
     */
    var path by mutableStateOf<String?>(null)
        private set
    private var pointerY by mutableFloatStateOf(0f)
    private var grabOffset = 0f
    private var height = 0

    fun start(y: Float): Boolean {
        val item = list.layoutInfo.visibleItemsInfo.firstOrNull {
            y >= it.offset && y < it.offset + it.size
        } ?: return false
        val key = item.key as? String ?: return false
        // Row keys must equal file paths. A drag is refused while the model is busy or when the
        // key is not among its files.
        if (model.state.value.busy || model.state.value.files.none { it.path == key }) return false
        path = key
        pointerY = y
        // Remembering where inside the row the finger landed keeps the row from jumping when it is
        // drawn under the pointer.
        grabOffset = y - item.offset
        height = item.size
        model.sort(AudioSort.MANUAL)
        return true
    }

    fun move(delta: Float) {
        pointerY += delta
    }

    fun stop() {
        path = null
    }

    fun translation(key: String): Float {
        if (path != key) return 0f
        val current = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key } ?: return 0f
        // For example, pointer 300, grab offset 20 and the row laid out at 250 give a 30 px shift.
        // If the row is scrolled out of view, the shift is 0.
        return pointerY - grabOffset - current.offset
    }

    suspend fun frame(edge: Float, elapsedSeconds: Float) {
        val active = path ?: return
        val viewport = list.layoutInfo
        val top = viewport.viewportStartOffset + edge
        val bottom = viewport.viewportEndOffset - edge
        // Auto-scroll while the pointer is near the top or bottom edge
        val direction = when {
            // Speed ramps from 0 to 1 across the edge band. With edge 100, viewport start 0 and
            // pointer 40, direction is -0.6, which scrolls 420 px per second upward.
            pointerY < top -> -((top - pointerY) / edge).coerceIn(0f, 1f)
            pointerY > bottom -> ((pointerY - bottom) / edge).coerceIn(0f, 1f)
            else -> 0f
        }
        if (direction != 0f) list.scrollBy(direction * edge * 7 * elapsedSeconds)

        val visible = list.layoutInfo.visibleItemsInfo
        val files = model.state.value.files
        val source = files.indexOfFirst { it.path == active }
        val activeItem = visible.firstOrNull { it.key == active } ?: return
        // Reordering waits until the layout shows the row at its model index, so each layout pass
        // allows at most one move.
        if (source < 0 || activeItem.index != source) return
        // Skip while the visible layout still lags behind the model
        if (visible.any { files.getOrNull(it.index)?.path != it.key }) return
        val center = pointerY - grabOffset + height / 2f
        // Going down, the target is the farthest row whose top quarter the center has passed.
        // Going up, it is the topmost row whose bottom quarter lies below the center. A fast drag
        // can therefore skip several rows.
        val target = if (center > activeItem.offset + activeItem.size / 2f) {
            visible.lastOrNull { it.index > source && center > it.offset + it.size * .25f }
        } else {
            visible.firstOrNull { it.index < source && center < it.offset + it.size * .75f }
        } ?: return
        // The scroll position is saved by index and offset and restored after the move, so the
        // reorder itself does not scroll the list.
        val first = list.firstVisibleItemIndex
        val offset = list.firstVisibleItemScrollOffset
        model.move(active, target.index - source)
        list.requestScrollToItem(first, offset)
    }
}

/** 音频列表长按拖动的修饰扩展；enabled 为 false 时不处理手势。 */
fun Modifier.audioImportDrag(drag: AudioImportDrag, enabled: Boolean, onLift: () -> Unit) =
    pointerInput(drag, enabled) {
        if (enabled) {
            detectDragGesturesAfterLongPress(
                onDragStart = { offset ->
                    if (drag.start(offset.y)) onLift()
                },
                onDragEnd = { drag.stop() },
                onDragCancel = { drag.stop() },
                onDrag = { change, offset ->
                    change.consume()
                    drag.move(offset.y)
                },
            )
        }
    }

/** 拖动期间按帧调用 drag.frame 实现边缘自动滚动，单帧时长上限 0.05 秒；离开组合时停止拖动。 */
@Composable
fun DragAutoScroll(drag: AudioImportDrag, edge: Float) {
    LaunchedEffect(drag.path) {
        if (drag.path == null) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta is a real frame gap.
        var previous = withFrameNanos { it }
        while (isActive) {
            val frame = withFrameNanos { it }
            // The cap stops a stalled frame from causing a large auto-scroll jump.
            val dt = ((frame - previous) / 1_000_000_000f).coerceAtMost(0.05f)
            previous = frame
            drag.frame(edge, dt)
        }
    }
    // Clearing path when leaving composition also ends the frame loop.
    DisposableEffect(drag) { onDispose { drag.stop() } }
}
