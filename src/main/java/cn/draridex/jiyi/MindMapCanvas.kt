/*
 * Draws a left-to-right mind map on a native Android canvas, either live in Compose or into an
 * export bitmap. Both paths share one layout pass: measure wraps each topic into a StaticLayout
 * and sizes every subtree bottom-up, then walk places nodes top-down and records parent-child
 * edges. drawMap paints edges first and then node boxes and text. In the composable, scale and
 * offset are view state mapping map coordinates to screen as offset + point × scale, and every
 * gesture updates them through anchoredMapOffset.
 */
package cn.draridex.jiyi

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp

// 用单一 Android Canvas 画横向思维导图，长主题按文本宽度自动换行。
// 开启交互时支持双指缩放/平移、双击复位和鼠标滚轮缩放。
@Composable
fun MindMapCanvas(
    root: MindMapNode,
    interactionEnabled: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth().height(420.dp),
    maxDepth: Int = 3,
) {
    val density = LocalDensity.current
    // Kept so the 500ms override below can delegate every other gesture setting to it.
    val defaultViewConfiguration = LocalViewConfiguration.current
    // 双击判定时间固定为 500ms，其余手势参数沿用系统配置。
    val viewConfiguration = remember(defaultViewConfiguration) {
        object : ViewConfiguration by defaultViewConfiguration {
            override val doubleTapTimeoutMillis: Long = 500L
        }
    }
    val dark = recorderDarkMode
    // 按 maxDepth 截取要显示的层级。
    val limitedRoot = remember(root, maxDepth) { limitMindMapDepth(root, maxDepth) }
    // 布局只由数据和明暗模式派生。
    val layout = remember(limitedRoot, dark) { buildLayout(limitedRoot, dark) }

    BoxWithConstraints(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(recorderSurface),
    ) {
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Item x is a box's left edge and y its vertical centre, so top and bottom are y ∓
        // height/2, with a 2px margin added. items is never empty because walk always adds the
        // root.
        val bounds = remember(layout) { Rect(
            left = layout.items.minOf { it.x } - 2f,
            top = layout.items.minOf { it.y - it.height / 2f } - 2f,
            right = layout.items.maxOf { it.x + it.width } + 2f,
            bottom = layout.items.maxOf { it.y + it.height / 2f } + 2f,
        ) }
        val padding = with(density) { 8.dp.toPx() }
        val viewport = fitMindMap(bounds, widthPx, heightPx, padding)
        // 内容或尺寸变化时 remember 的 key 改变，回到正好装下的初始视角；
        // 用户手动缩放只属于当前内容。
        var scale by remember(limitedRoot, widthPx, heightPx) { mutableFloatStateOf(viewport.scale) }
        var offset by remember(limitedRoot, widthPx, heightPx) { mutableStateOf(viewport.offset) }
        CompositionLocalProvider(LocalViewConfiguration provides viewConfiguration) {
        androidx.compose.foundation.Canvas(
            Modifier
                .fillMaxSize()
                .then(if (interactionEnabled) {
                    Modifier
                        .pointerInput(root, viewport) { detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
                            val newScale = (scale * zoom).coerceIn(viewport.scale * 0.5f, viewport.scale * 4f)
                            // The offset must be computed before scale is overwritten, since
                            // anchoredMapOffset needs the old scale.
                            offset = anchoredMapOffset(offset, centroid, pan, scale, newScale)
                            scale = newScale
                        } }
                        .pointerInput(root, viewport) { detectTapGestures(onDoubleTap = {
                            scale = viewport.scale
                            offset = viewport.offset
                        }) }
                        // 鼠标滚轮映射为以光标为锚点的缩放。
                        .pointerInput(root, viewport) {
                            awaitPointerEventScope {
                                while (true) {
                                    // Reading in the Initial pass lets this handler see wheel
                                    // events before later passes.
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    if (event.type == PointerEventType.Scroll) {
                                        val wheel = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                                        if (wheel != 0f) {
                                            val cursor = event.changes.first()
                                            // Each wheel step scales by exp(−0.12 × delta): delta
                                            // 1 gives about 0.887 (zoom out), delta −1 about
                                            // 1.127.
                                            val newScale = (scale * kotlin.math.exp(-wheel * 0.12f)).coerceIn(viewport.scale * 0.5f, viewport.scale * 4f)
                                            // A wheel only zooms, so the pan term is zero.
                                            offset = anchoredMapOffset(offset, cursor.position, Offset.Zero, scale, newScale)
                                            scale = newScale
                                            // Consuming marks the wheel change as handled for
                                            // other pointer handlers.
                                            event.changes.forEach { it.consume() }
                                        }
                                    }
                                }
                            }
                        }
                } else Modifier),
        ) {
            drawIntoCanvas { composeCanvas ->
                val nativeCanvas = composeCanvas.nativeCanvas
                // The save/restore pair in finally keeps the pan and zoom transform from leaking
                // into later drawing.
                nativeCanvas.save()
                try {
                    // Translating before scaling gives screen = offset + point × scale, the same
                    // mapping anchoredMapOffset assumes.
                    nativeCanvas.translate(offset.x, offset.y)
                    nativeCanvas.scale(scale, scale)
                    drawMap(nativeCanvas, layout, dark)
                } finally { nativeCanvas.restore() }
            }
        }
        }
    }
}

internal fun drawMap(canvas: android.graphics.Canvas, layout: MapLayout, dark: Boolean = false) {
    // Branch colours are picked by branch modulo the array size, so any branch index wraps around.
    val colors = intArrayOf(0xFFA855F7.toInt(), 0xFF397BFF.toInt(), 0xFF00B86B.toInt(), 0xFFF29A38.toInt(), 0xFFE45858.toInt())
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Edges are drawn before boxes so each box's fill covers the line ends.
    layout.edges.forEach {
        paint.color = colors[it.child.branch % colors.size]; paint.strokeWidth = 4f; paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
        // Edges start at the parent's right edge and end at the child's left edge, both at the
        // vertical centre.
        val startX = it.parent.x + it.parent.width
        // Both control points sit 55% of the horizontal gap inward, giving an S curve; a gap of 60
        // gives dx 33.
        val dx = (it.child.x - startX) * 0.55f
        val path = Path().apply {
            moveTo(startX, it.parent.y)
            cubicTo(startX + dx, it.parent.y, it.child.x - dx, it.child.y, it.child.x, it.child.y)
        }
        canvas.drawPath(path, paint)
    }
    layout.items.forEach { item ->
        val top = item.y - item.height / 2f
        // Only the root and depth 1 get pill boxes, with radius half the height. Deeper nodes are
        // bare text.
        if (item.depth < 2) {
            val radius = item.height / 2f
            paint.style = Paint.Style.FILL
            paint.color = if (dark) 0xFF25211D.toInt() else 0xFFFFFFFF.toInt()
            // The box is drawn twice, fill first and then outline, so the outline stays on top.
            canvas.drawRoundRect(item.x, top, item.x + item.width, top + item.height, radius, radius, paint)
            paint.style = Paint.Style.STROKE; paint.color = if (item.depth == 0) 0xFF7266FF.toInt() else colors[item.branch % colors.size]; paint.strokeWidth = 4f
            canvas.drawRoundRect(item.x, top, item.x + item.width, top + item.height, radius, radius, paint)
        }
        canvas.save()
        try {
            // The insets are half of measure's horizontal padding (56/2 and 40/2), matching the
            // width the text was wrapped to.
            val textX = if (item.depth < 2) item.x + 28f else item.x + 20f
            // This centres the text block vertically inside the node box.
            canvas.translate(textX, top + (item.height - item.text.height) / 2f)
            item.text.draw(canvas)
        } finally {
            canvas.restore()
        }
    }
}

// 同一轮布局渲染到 Bitmap。这里主动控制在单边 8192px 和约 1600 万像素内，最多放大 2 倍；
// 20000px×800px 的横版图会被等比缩小，而不是创建 64MB 位图。
fun renderMindMapBitmap(root: MindMapNode, maxDepth: Int = 3, label: String = ""): android.graphics.Bitmap {
    // No dark flag is passed, so the export uses the light text colour on a white background.
    val layout = buildLayout(limitMindMapDepth(root, maxDepth))
    // The layout starts at 40, so adding 40 leaves the same margin on the right and bottom.
    val rawWidth = layout.items.maxOf { it.x + it.width } + 40f
    val rawHeight = layout.items.maxOf { it.y + it.height / 2f } + 40f + if (label.isBlank()) 0f else 40f
    // For 20000×800 the side limit gives 0.4096 and the pixel limit gives 1, so the result is
    // 8192×328. For 500×300 both limits exceed 2, so it renders at 1000×600.
    val scale = minOf(2f, 8192f / maxOf(rawWidth, rawHeight), kotlin.math.sqrt(16_000_000f / (rawWidth * rawHeight)))
    // coerceAtLeast(1) keeps createBitmap from getting a zero dimension.
    val bitmap = android.graphics.Bitmap.createBitmap((kotlin.math.ceil(rawWidth * scale).toInt()).coerceAtLeast(1), (kotlin.math.ceil(rawHeight * scale).toInt()).coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)
    try {
        val canvas = android.graphics.Canvas(bitmap); canvas.drawColor(android.graphics.Color.WHITE); canvas.scale(scale, scale); drawMap(canvas, layout)
        // A non-blank label is written under the map, in its own 40px band.
        if (label.isNotBlank()) canvas.drawText(label, 40f, rawHeight - 30f, TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(110, 116, 112); textSize = 22f })
        return bitmap
    } catch (t: Throwable) { bitmap.recycle(); throw t }
}

// 缩放时保持 centroid 下的地图点不动，再叠加平移。
fun anchoredMapOffset(offset: Offset, centroid: Offset, pan: Offset, oldScale: Float, newScale: Float): Offset {
    // The map point under the centroid is (centroid − offset)/oldScale. Solving offset′ + point ×
    // newScale = centroid + pan gives this formula. Example: offset 0, centroid (100,100), scale
    // 1→2 gives (−100,−100), and map point 100 stays at screen 100.
    return centroid + pan - (centroid - offset) * (newScale / oldScale)
}

private fun buildLayout(root: MindMapNode, dark: Boolean = false): MapLayout {
    val items = mutableListOf<MapItem>(); val edges = mutableListOf<Pair<MapItem, MapItem>>()
    val measured = measure(dark, root, 0)
    // The root is placed at (40,40). In walk, that y is the top of the root's subtree band.
    walk(items, edges, measured, 0, 0, 40f, 40f)
    // The third value is at least 620 and otherwise the subtree height plus 80.
    return MapLayout(items, edges.map { MapEdge(it.first, it.second) }, maxOf(620f, measured.subtreeHeight + 80f))
}

private fun measure(dark: Boolean, node: MindMapNode, depth: Int): Measured {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = if (dark) 0xFFE6EEF8.toInt() else Color.rgb(25, 30, 28); textSize = if (depth == 0) 30f else 27f; typeface = if (depth == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
    val horizontalPadding = if (depth < 2) 56f else 40f
    // Box width is the topic width plus padding, clamped to 220–360 for the root, 120–360 for
    // depth 1 and 120–440 below. A 400px depth-1 topic becomes 360 wide and wraps at 304.
    val maxWidth = (Layout.getDesiredWidth(node.topic, paint) + horizontalPadding).coerceIn(if (depth == 0) 220f else 120f, if (depth >= 2) 440f else 360f)
    val text = StaticLayout.Builder.obtain(node.topic, 0, node.topic.length, paint, (maxWidth - horizontalPadding).toInt()).setAlignment(if (depth < 2) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(4f, 1f).build()
    val verticalPadding = if (depth < 2) 36f else 20f
    // Height has a floor of 90 for the root and 64 otherwise, so short topics keep a uniform box.
    val height = maxOf(if (depth == 0) 90f else 64f, text.height + verticalPadding)
    val children = node.children.map { measure(dark, it, depth + 1) }
    // A subtree is as tall as its stacked children plus 28 between each pair, but never shorter
    // than its own box. Two 64-tall leaves give 64+28+64 = 156.
    return Measured(text, maxWidth, height, children, maxOf(height, children.sumOf { it.subtreeHeight.toDouble() }.toFloat() + maxOf(0, children.size - 1) * 28f))
}

private fun walk(items: MutableList<MapItem>, edges: MutableList<Pair<MapItem, MapItem>>, measured: Measured, depth: Int, branch: Int, x: Float, y: Float): MapItem {
    // Each item is centred vertically in its subtree band, and items are listed parent before
    // children, so the root is first.
    val item = MapItem(measured.text, depth, branch, x, y + measured.subtreeHeight / 2f, measured.width, measured.height); items += item
    // The children's stack is centred in the band; any slack left by a tall parent box is split
    // above and below.
    var childY = y + (measured.subtreeHeight - (measured.children.sumOf { it.subtreeHeight.toDouble() }.toFloat() + maxOf(0, measured.children.size - 1) * 28f)) / 2f
    // Root children take their index as branch and deeper nodes inherit it, so a whole branch
    // shares one colour. Children sit 60px right of the parent box.
    measured.children.forEachIndexed { index, child -> val childItem = walk(items, edges, child, depth + 1, if (depth == 0) index else branch, x + measured.width + 60f, childY); edges += item to childItem; childY += child.subtreeHeight + 28f }
    return item
}
