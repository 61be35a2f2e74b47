/*
 * Computes a viewport that fits a bounds rectangle inside a padded canvas, scaled uniformly and
 * centred.
 */
@file:JvmName("MindMapViewportKt")

package cn.draridex.jiyi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.min

fun fitMindMap(bounds:Rect, width:Float, height:Float, padding:Float): MindMapViewport {
    // The smaller axis ratio wins, and sizes are clamped to at least 1. For example, bounds
    // 200x100 in a 500x300 canvas with padding 50 give min(400/200, 200/100) = 2.
    val scale=min((width-padding*2).coerceAtLeast(1f)/bounds.width.coerceAtLeast(1f),(height-padding*2).coerceAtLeast(1f)/bounds.height.coerceAtLeast(1f))
    return MindMapViewport(scale, Offset(width/2f,height/2f)-bounds.center*scale)
}
