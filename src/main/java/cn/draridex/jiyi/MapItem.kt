/*
 * Pairs a laid-out StaticLayout text with its depth, branch, position and size.
 */
package cn.draridex.jiyi

import android.text.StaticLayout

internal data class MapItem(
    val text: StaticLayout,
    val depth: Int,
    val branch: Int,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
