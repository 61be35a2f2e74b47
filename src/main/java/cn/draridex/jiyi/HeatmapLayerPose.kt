/*
 * Bundles per-layer transform and styling values, defaulting to an unshifted, unscaled, opaque,
 * square-cornered layer.
 */
package cn.draridex.jiyi

data class HeatmapLayerPose(
    val translationY: Float = 0f,
    val scale: Float = 1f,
    val alpha: Float = 1f,
    val cornerDp: Float = 0f,
    val shadowDp: Float = 0f,
    val edgeAlpha: Float = 0f,
    val roundTop: Boolean = true,
    val zIndex: Float = 0f
)
