package cn.draridex.jiyi

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.isActive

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
    // Keyed on drag.path so the loop restarts for each new drag and ends once path goes back to
    // null.
    LaunchedEffect(drag.path) {
        if (drag.path == null) return@LaunchedEffect
        // The first frame only sets the baseline, so the first dt is not measured from an
        // arbitrary start.
        var previous = withFrameNanos { it }
        while (isActive) {
            val frame = withFrameNanos { it }
            // Capping dt keeps one long frame gap from jumping the scroll far.
            val dt = ((frame - previous) / 1_000_000_000f).coerceAtMost(0.05f)
            previous = frame
            drag.frame(edge, dt)
        }
    }
    DisposableEffect(drag) { onDispose { drag.stop() } }
}
