/*
 * Drives a vertical two-layer transition between a records screen and a heatmap screen.
 * computeHeatmapTransitionFrame is a pure mapping from progress, direction, gesture flag,
 * container height and pull fraction to a pose for each layer, plus scrim, pull-capsule and
 * navigation-bar values. The host composable rebuilds that frame on every recomposition from the
 * transition state and applies it with graphicsLayer. The remember function rewrites
 * density-converted thresholds into the state each recomposition and forwards external show and
 * enable changes through an effect. The rubber-band helpers and shouldCommitHeatmapSwipe turn raw
 * drag distance and velocity into a visual offset and a commit decision.
 */
package cn.draridex.jiyi

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.abs

/** 物理式过渡最大位移占容器高度的比例 */
const val HEATMAP_MAX_DRAG_RATIO = 0.44f

/** 圆角半径 */
const val HEATMAP_CORNER_RADIUS_DP = 24f

/** 卡片呼吸沉浮峰值（容器高度比例） */
const val HEATMAP_PARALLAX_RATIO = 0.18f

/** 最小缩放起点（基结果区放大到 1.0 的起始比例） */
const val HEATMAP_MIN_SCALE = 0.96f

/** 阴影抬升峰值 */
const val HEATMAP_ELEVATION_DP = 18f

/** 上拉手势触发切换的位移阈值 */
const val HEATMAP_PULL_THRESHOLD_DP = 88f
/**
 * Smallest pull at which a fast fling alone can commit the switch; it reaches
 * shouldCommitHeatmapSwipe as state.minFlingPullPx after dp-to-px conversion.
 */
const val HEATMAP_MIN_FLING_PULL_DP = 26f
/**
 * Forward speed, in dp per second, that a pull shorter than the threshold must reach to commit.
 */
const val HEATMAP_COMMIT_FLING_VELOCITY_DP = 820f
/**
 * Once the pull is past the threshold, only a reverse fling faster than this speed cancels it.
 */
const val HEATMAP_CANCEL_FLING_VELOCITY_DP = 680f

/**
 * Slope shared by heatmapRubberBand and heatmapInverseRubberBand; the two stay exact inverses only
 * because both read this one constant.
 */
const val HEATMAP_RUBBER_SLOPE = 0.85f
/** 提交切换用的弹簧 */
internal val HeatmapCommitSpring = spring<Float>(dampingRatio = 1f, stiffness = 210f, visibilityThreshold = 0.001f)
/** 撤回弹簧：平滑归位 */
internal val HeatmapCancelSpring = spring<Float>(dampingRatio = 0.82f, stiffness = 380f, visibilityThreshold = 0.001f)

/**
 * Hermite smoothstep: 0 at or below edge0, 1 at or above edge1, and 3t² − 2t³ in between. For
 * example, edges 0 to 0.34 with value 0.17 give t = 0.5 and a result of 0.5.
 */
fun heatmapSmoothstep(edge0: Float, edge1: Float, value: Float): Float {
    // An empty or reversed range becomes a hard step at edge1, so the division below is never by
    // zero or a negative width.
    if (edge1 <= edge0) return if (value >= edge1) 1f else 0f
    val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

/**
 * Solves heatmapRubberBand for the raw distance: raw = limit / slope × v / (limit − v). For
 * example, a limit of 100 and a visual of 50 give a ratio of 1 and a raw distance of about 117.6,
 * which the forward curve maps back to 50. Non-positive inputs give 0.
 */
fun heatmapInverseRubberBand(visualPx: Float, limitPx: Float): Float {
    if (visualPx <= 0f || limitPx <= 0f) return 0f
    // The forward curve only approaches the limit, and the denominator would reach zero there.
    // Capping at 96% bounds the result at 24 × limit / 0.85, about 28 limits.
    val clamped = visualPx.coerceAtMost(limitPx * 0.96f)
    val ratio = clamped / (limitPx - clamped)
    return limitPx / HEATMAP_RUBBER_SLOPE * ratio
}

/**
 * Progress is 0 when records are fully shown and 1 when the heatmap is, in both directions.
 * Direction only picks which layer is the moving sheet on top (zIndex 2) and which layer sits
 * below it, drifting by parallax, scaling from 0.96 to 1 and fading in. With OPENING, records
 * slide down and show rounded top corners. Otherwise the heatmap slides up and shows rounded
 * bottom corners, with every curve evaluated on q = 1 − p.
 */
fun computeHeatmapTransitionFrame(
    progress: Float,
    direction: HeatmapMotionDirection,
    fromGesture: Boolean,
    heightPx: Float,
    pullFraction: Float,
    darkMode: Boolean,
): HeatmapTransitionFrame {
    val p = progress.coerceIn(0f, 1f)
    // A floor of 1 keeps the poses finite before the first size measurement, when the container
    // height may still be zero.
    val h = heightPx.coerceAtLeast(1f)
    // The scrim peaks far darker in dark mode, where a light tint would barely show.
    val scrimMax = if (darkMode) 0.22f else 0.045f

    if (direction == HeatmapMotionDirection.OPENING) {
        // Corner, shadow and edge outline fade in over the first 7.5% only, so a sheet at rest has
        // square corners and heatmapLayerTransform can skip its layer. At p ≈ 0.0385, t is 0.5 and
        // the corner is 12 dp.
        val translation = heatmapSmoothstep(0.002f, 0.075f, p)
        // When driven by a gesture, the lower layer starts moving only after 6% progress, so small
        // drags barely disturb it.
        val resultMotion = if (fromGesture) heatmapSmoothstep(0.06f, 0.98f, p)
        else heatmapSmoothstep(0f, 1f, p)
        val baseFade = if (fromGesture) heatmapSmoothstep(0.09f, 0.40f, p)
        else heatmapSmoothstep(0f, 0.34f, p)
        // The scrim rises over 0 to 0.22, holds, and falls over 0.28 to 1. It is zero at both ends
        // and at full strength around p = 0.25.
        val scrim = heatmapSmoothstep(0f, 0.22f, p) *
            (1f - heatmapSmoothstep(0.28f, 1f, p))
        // The capsule appears only for gestures. It grows with the pull fraction between 0.08 and
        // 0.34 and fades out as progress passes 0.13 to 0.23, once the sheet is clearly moving.
        val pill = if (fromGesture) heatmapSmoothstep(0.08f, 0.34f, pullFraction) *
            (1f - heatmapSmoothstep(0.13f, 0.23f, p))
        else 0f
        val base = p * h
        val corner = HEATMAP_CORNER_RADIUS_DP * translation
        // The records sheet moves linearly with progress, and the capsule is centred in the gap it
        // opens at the top (half of base). The navigation-bar fraction reaches 1 by p = 0.32.
        return HeatmapTransitionFrame(
            records = HeatmapLayerPose(
                translationY = base,
                scale = 1f,
                alpha = 1f,
                cornerDp = corner,
                shadowDp = HEATMAP_ELEVATION_DP * translation,
                edgeAlpha = 0.85f * translation,
                roundTop = true,
                zIndex = 2f,
            ),
            heatmap = HeatmapLayerPose(
                translationY = -(1f - resultMotion) * h * HEATMAP_PARALLAX_RATIO,
                scale = HEATMAP_MIN_SCALE + (1f - HEATMAP_MIN_SCALE) * resultMotion,
                alpha = baseFade,
                zIndex = 0f,
            ),
            scrimAlpha = scrimMax * scrim,
            pillAlpha = pill,
            pillCenterY = base * 0.5f,
            navBarToHeatmapFraction = heatmapSmoothstep(0.04f, 0.32f, p),
        )
    }

    // Closing mirrors opening, so leaving the heatmap (p near 1) starts with q near 0 and runs the
    // same curves as opening from rest.
    val q = 1f - p
    val translation = heatmapSmoothstep(0.002f, 0.075f, q)
    val resultMotion = if (fromGesture) heatmapSmoothstep(0.06f, 0.98f, q)
    else heatmapSmoothstep(0f, 1f, q)
    val baseFade = if (fromGesture) heatmapSmoothstep(0.09f, 0.40f, q)
    else heatmapSmoothstep(0f, 0.34f, q)
    val scrim = heatmapSmoothstep(0f, 0.22f, q) *
        (1f - heatmapSmoothstep(0.28f, 1f, q))
    val pill = if (fromGesture) heatmapSmoothstep(0.08f, 0.34f, pullFraction) *
        (1f - heatmapSmoothstep(0.13f, 0.23f, q))
    else 0f
    val base = q * h
    val corner = HEATMAP_CORNER_RADIUS_DP * translation
    // The heatmap sheet rises by base, and the capsule centres in the gap opened at the bottom, at
    // h − base/2. The bar colour holds the heatmap tint until q passes 0.18 and is halfway at q =
    // 0.4.
    return HeatmapTransitionFrame(
        records = HeatmapLayerPose(
            translationY = (1f - resultMotion) * h * HEATMAP_PARALLAX_RATIO,
            scale = HEATMAP_MIN_SCALE + (1f - HEATMAP_MIN_SCALE) * resultMotion,
            alpha = baseFade,
            zIndex = 0f,
        ),
        heatmap = HeatmapLayerPose(
            translationY = -base,
            scale = 1f,
            alpha = 1f,
            cornerDp = corner,
            shadowDp = HEATMAP_ELEVATION_DP * translation,
            edgeAlpha = 0.85f * translation,
            roundTop = false,
            zIndex = 2f,
        ),
        scrimAlpha = scrimMax * scrim,
        pillAlpha = pill,
        pillCenterY = h - base * 0.5f,
        navBarToHeatmapFraction = 1f - heatmapSmoothstep(0.18f, 0.62f, q),
    )
}

/**
 * The state is keyed on the coroutine scope, so it survives recompositions and starts at
 * showHeatmap && enabled.
 */
@Composable
fun rememberHistoryHeatmapTransitionState(
    showHeatmap: Boolean,
    enabled: Boolean,
): HistoryHeatmapTransitionState {
    val scope = rememberCoroutineScope()
    val state = remember(scope) {
        HistoryHeatmapTransitionState(showHeatmap && enabled, scope)
    }
    val density = LocalDensity.current
    // These thresholds are reassigned on every recomposition, so a density change reaches the drag
    // logic without recreating the state.
    state.thresholdPx = with(density) { HEATMAP_PULL_THRESHOLD_DP.dp.toPx() }
    state.minFlingPullPx = with(density) { HEATMAP_MIN_FLING_PULL_DP.dp.toPx() }
    state.commitFlingVelocityPx = with(density) { HEATMAP_COMMIT_FLING_VELOCITY_DP.dp.toPx() }
    state.cancelFlingVelocityPx = with(density) { HEATMAP_CANCEL_FLING_VELOCITY_DP.dp.toPx() }

    // The effect restarts whenever either input changes, running syncExternalTarget in a coroutine
    // so the state can animate toward the new target.
    LaunchedEffect(showHeatmap, enabled) {
        state.syncExternalTarget(showHeatmap, enabled)
    }
    return state
}

@Composable
fun HistoryHeatmapTransitionHost(
    state: HistoryHeatmapTransitionState,
    recordsContent: @Composable () -> Unit,
    heatmapContent: @Composable () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Fires one haptic tick on the rising edge of ready during a drag. wasReady holds the previous
    // combined value, so holding ready does not repeat the tick, and ending the drag rearms it.
    val draggingNow = state.isDraggingOpen || state.isDraggingClose
    val wasReady = remember { mutableStateOf(false) }
    LaunchedEffect(draggingNow, state.lastPullReady) {
        if (draggingNow && state.lastPullReady && !wasReady.value) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        wasReady.value = draggingNow && state.lastPullReady
    }

    val dark = recorderDarkMode
    // The frame is recomputed every recomposition from the state's effective progress, so
    // animation frames and drag updates both flow through this single mapping.
    val visual = computeHeatmapTransitionFrame(
        progress = state.effectiveProgress(),
        direction = state.direction,
        fromGesture = state.fromGesture,
        heightPx = state.containerHeightPx,
        pullFraction = state.lastPullFraction,
        darkMode = dark,
    )
    // 过渡期间及停留在热图时，系统导航栏颜色随热图层过渡
    if (state.isActive || state.isSettledOnHeatmap) RecorderNavigationBar(
        lerp(RecorderSurface, RecorderPale, visual.navBarToHeatmapFraction),
    )

    // The box clips so translated layers cannot paint outside it. A zero height is ignored, so the
    // last real height keeps the poses valid.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RecorderPale)
            .statusBarsPadding()
            .navigationBarsPadding()
            .clipToBounds()
            .onSizeChanged { size -> if (size.height > 0) state.containerHeightPx = size.height.toFloat() },
    ) {
        // Each layer is composed only while the state keeps it mounted, and both share the same
        // full-size box.
        if (state.isRecordsMounted) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(visual.records.zIndex)
                    .heatmapLayerTransform(visual.records, RecorderOutline),
            ) { recordsContent() }
        }
        // The opaque background behind the heatmap content keeps the records layer hidden while
        // the heatmap sheet slides over it.
        if (state.isHeatmapMounted) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(visual.heatmap.zIndex)
                    .heatmapLayerTransform(visual.heatmap, RecorderOutline)
                    .background(RecorderPale),
            ) { heatmapContent() }
        }

        // At zIndex 1, the scrim dims the lower layer (0) but not the moving sheet (2). It is
        // skipped when nearly transparent.
        if (visual.scrimAlpha > 0.002f) {
            val scrimBase = if (dark) Color.Black else Color(0xFF2D241E)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(1f)
                    .background(scrimBase.copy(alpha = visual.scrimAlpha)),
            )
        }

        // At zIndex 1.5, the capsule sits above the scrim but below the moving sheet, inside the
        // gap the sheet opens. Opening shows the heatmap title and closing shows the history
        // title.
        if (visual.pillAlpha > 0.01f) {
            val opening = state.direction == HeatmapMotionDirection.OPENING
            HeatmapPullCapsule(
                title = stringResource(
                    if (opening) R.string.history_heatmap_title else R.string.nav_history,
                ),
                pullFraction = state.lastPullFraction,
                ready = state.lastPullReady,
                pointUp = !opening,
                alpha = visual.pillAlpha,
                modifier = Modifier
                    .align(if (opening) Alignment.TopCenter else Alignment.BottomCenter)
                    .zIndex(1.5f)
                    .graphicsLayer {
                        // A top-aligned capsule is shifted so its centre lands on pillCenterY.
                        val halfPill = size.height * 0.5f
                        translationY = if (opening) {
                            visual.pillCenterY - halfPill
                        } else {
                            // A bottom-aligned capsule is lifted so its centre sits half the gap
                            // above the bottom. For example, with base = 200 the gap is 200,
                            // gestureZone is 100, and a 40 px capsule moves by 20 − 100 = −80.
                            val gestureZone = state.containerHeightPx - visual.pillCenterY
                            halfPill - gestureZone
                        }
                    },
            )
        }
    }
}

/**
 * Applies a pose to one layer. A pose within tolerance of the identity returns the modifier
 * unchanged, so resting layers get no graphics layer or outline.
 */
private fun Modifier.heatmapLayerTransform(
    pose: HeatmapLayerPose,
    edgeColor: Color,
): Modifier {
    if (pose.cornerDp <= 0.5f && abs(pose.translationY) <= 0.5f &&
        abs(pose.scale - 1f) <= 0.0005f && pose.alpha >= 0.999f
    ) return this
    return this
        .graphicsLayer {
            translationY = pose.translationY
            scaleX = pose.scale
            scaleY = pose.scale
            alpha = pose.alpha
            // Shape, clipping and shadow are set only while corners are visible, so shadowDp has
            // no effect on a square pose.
            if (pose.cornerDp > 0.5f) {
                val shape = if (pose.roundTop) {
                    RoundedCornerShape(topStart = pose.cornerDp.dp, topEnd = pose.cornerDp.dp)
                } else {
                    RoundedCornerShape(bottomStart = pose.cornerDp.dp, bottomEnd = pose.cornerDp.dp)
                }
                this.shape = shape
                clip = true
                shadowElevation = pose.shadowDp.dp.toPx()
                ambientShadowColor = Color.Black.copy(alpha = 0.22f)
                spotShadowColor = Color.Black.copy(alpha = 0.22f)
            }
        }
        .drawWithContent {
            // The outline is drawn after the content so it stays on top of it.
            drawContent()
            if (pose.cornerDp > 0.5f && pose.edgeAlpha > 0.01f) {
                val stroke = 1.dp.toPx()
                val radius = pose.cornerDp.dp.toPx()
                val inset = stroke * 0.5f
                // The rectangle is one radius taller than the layer. For a top-rounded pose its
                // bottom corners fall below the layer; otherwise it starts one radius above the
                // top. Either way the layer's clip hides the unrounded edge, leaving the rounded
                // edge and the sides outlined.
                val top = if (pose.roundTop) inset else -radius
                drawRoundRect(
                    color = edgeColor.copy(alpha = pose.edgeAlpha),
                    topLeft = Offset(inset, top),
                    size = Size(size.width - stroke, size.height + radius - stroke),
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(width = stroke),
                )
            }
        }
}

@Composable
fun HeatmapPullCapsule(
    title: String,
    pullFraction: Float,
    ready: Boolean,
    pointUp: Boolean,
    alpha: Float,
    modifier: Modifier = Modifier,
) {
    // All colours and the elevation switch together over 110 ms whenever ready flips, so the
    // capsule changes appearance as a single unit.
    val clampedFraction = pullFraction.coerceIn(0f, 1f)
    // 颜色切换：110ms 短过渡，就绪状态变化时整套配色同步切换
    val colorTween = tween<Color>(durationMillis = 110, easing = FastOutSlowInEasing)
    // 就绪时：强调色填充 + onPrimary 文字与圆环
    val containerColor by animateColorAsState(
        targetValue = if (ready) RecorderAccent else RecorderSurface,
        animationSpec = colorTween,
        label = "heatmapPillContainer",
    )
    val onPrimaryActive = MaterialTheme.colorScheme.onPrimary
    val contentColor by animateColorAsState(
        targetValue = if (ready) onPrimaryActive else RecorderInk,
        animationSpec = colorTween,
        label = "heatmapPillContent",
    )
    val ringColor by animateColorAsState(
        targetValue = if (ready) onPrimaryActive else RecorderAccent,
        animationSpec = colorTween,
        label = "heatmapPillIcon",
    )
    // 底环就绪时换成半透明 onPrimary，在强调色底上仍可辨
    val ringTrack by animateColorAsState(
        targetValue = if (ready) onPrimaryActive.copy(alpha = 0.28f) else RecorderSoftOrange,
        animationSpec = colorTween,
        label = "heatmapPillTrack",
    )
    val borderColor by animateColorAsState(
        targetValue = if (ready) Color.Transparent else RecorderOutline,
        animationSpec = colorTween,
        label = "heatmapPillBorder",
    )
    val standardTween = tween<Dp>(durationMillis = 110, easing = FastOutSlowInEasing)
    val elevation by animateDpAsState(
        targetValue = if (ready) 6.dp else 2.dp,
        animationSpec = standardTween,
        label = "heatmapPillElevation",
    )
    // 箭头朝向：就绪状态变化时用弹簧翻转
    val flipped = if (pointUp) ready else !ready
    val chevronRotation by animateFloatAsState(
        targetValue = if (flipped) 0f else 180f,
        animationSpec = spring(
            dampingRatio = 0.62f,
            stiffness = 480f,
        ),
        label = "heatmapPillChevron",
    )
    // 就绪时放大到 1.04
    val pop by animateFloatAsState(
        targetValue = if (ready) 1.04f else 1f,
        animationSpec = spring(
            dampingRatio = 0.55f,
            stiffness = 500f,
        ),
        label = "heatmapPillPop",
    )
    // 入场：随拉动进度从 0.86 放大到 1
    val enterScale = 0.86f + 0.14f * clampedFraction
    // 仅视觉反馈，不参与语义树
    val capsuleModifier = modifier
        .graphicsLayer {
            this.alpha = alpha
            val displayScale = enterScale * pop
            scaleX = displayScale
            scaleY = displayScale
        }
        .clearAndSetSemantics {}
    Surface(
        modifier = capsuleModifier,
        shape = recorderShapes.extraLarge,
        color = containerColor,
        // 就绪时阴影抬高一档
        shadowElevation = elevation,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Row(
            modifier = Modifier.padding(start = 10.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // The ring is inset by half its stroke so the stroke stays inside the 22 dp
                    // box. The full track is drawn first, then the progress arc from twelve
                    // o'clock sweeping fraction × 360°.
                    val stroke = 2.dp.toPx()
                    val inset = stroke * 0.5f
                    val arcSize = Size(size.width - stroke, size.height - stroke)
                    drawArc(
                        color = ringTrack,
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = stroke),
                    )
                    drawArc(
                        color = ringColor,
                        startAngle = -90f,
                        sweepAngle = 360f * clampedFraction,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                // The icon has no content description, so it is decorative, and its tint follows
                // the progress arc colour.
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_down),
                    contentDescription = null,
                    modifier = Modifier
                        .size(13.dp)
                        .rotate(chevronRotation),
                    tint = ringColor,
                )
            }
            Text(text = title, color = contentColor, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Maps a raw drag to a visual offset that rises steeply at first and only approaches the limit.
 * With a limit of 100 and a raw distance of 100, the result is 100 × (1 − 1/1.85), about 45.9.
 * Non-positive inputs give 0.
 */
fun heatmapRubberBand(rawPx: Float, limitPx: Float): Float {
    if (rawPx <= 0f || limitPx <= 0f) return 0f
    val ratio = rawPx / limitPx
    return limitPx * (1f - 1f / (ratio * HEATMAP_RUBBER_SLOPE + 1f))
}

/**
 * A positive pull is toward the other screen.
 */
fun shouldCommitHeatmapSwipe(
    rawPullPx: Float,
    thresholdPx: Float,
    pullVelocityPxPerSec: Float,
    minFlingPullPx: Float,
    commitFlingVelocityPxPerSec: Float,
    cancelFlingVelocityPxPerSec: Float,
): Boolean {
    // A pull of zero or less never commits, whatever the velocity.
    if (rawPullPx <= 0f) return false
    return when {
        // Past the threshold the switch commits unless the finger flings back faster than the
        // cancel speed. Below it, a pull longer than the fling minimum commits only with a fast
        // forward fling. For example, at density 2 (threshold 176 px, minimum 52 px, commit speed
        // 1640 px/s), a 100 px pull commits at 1700 px/s but not at 1000 px/s.
        rawPullPx >= thresholdPx -> pullVelocityPxPerSec > -cancelFlingVelocityPxPerSec
        rawPullPx >= minFlingPullPx -> pullVelocityPxPerSec >= commitFlingVelocityPxPerSec
        else -> false
    }
}
