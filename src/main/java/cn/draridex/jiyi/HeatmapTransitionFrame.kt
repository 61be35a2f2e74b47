/*
 * Bundles one frame's values: two layer poses, scrim and pill alphas, pill position and nav-bar
 * fraction.
 */
package cn.draridex.jiyi

data class HeatmapTransitionFrame(
    val records: HeatmapLayerPose,
    val heatmap: HeatmapLayerPose,
    val scrimAlpha: Float,
    val pillAlpha: Float,
    val pillCenterY: Float,
    val navBarToHeatmapFraction: Float,
)
