/*
 * Drives the transition between a records view (progress 0) and a heatmap overlay (progress 1),
 * where a finger drag controls progress directly and a spring animation takes over afterwards. The
 * nested scroll connections send leftover scroll deltas to consumePullDownDelta or
 * consumePullUpDelta, and onPreFling hands off to finishPullDown or finishPullUp, which decide
 * whether to commit or cancel and then animate from the fraction last shown. effectiveProgress is
 * the one place progress is read: from rawPullPx while dragging, otherwise from handoffProgress or
 * the Animatable. snapToImmediate and animateFrom cancel animationJob before launching a new one,
 * so only one coroutine writes progress at a time. syncExternalTarget lets outside state force the
 * open or closed target.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Animations are launched in scope with CoroutineStart.UNDISPATCHED, so each coroutine runs in the
 * caller's frame until it first suspends.
 */
class HistoryHeatmapTransitionState(
    initialOpen: Boolean,
    private val scope: CoroutineScope
) {
    private val progress = Animatable(if (initialOpen) 1f else 0f)

    // 纯手指阶段状态（不走 Animatable）
    var isDraggingOpen by mutableStateOf(false)
        private set
    var isDraggingClose by mutableStateOf(false)
        private set
    var rawPullPx by mutableFloatStateOf(0f)
        private set
    var lastPullFraction by mutableFloatStateOf(0f)
        private set
    var lastPullReady by mutableStateOf(false)
        private set

    /**
     * Starts as CLOSING when already open, because the only possible next motion from the open
     * state is a close.
     */
    var direction: HeatmapMotionDirection by mutableStateOf(
        if (initialOpen) HeatmapMotionDirection.CLOSING else HeatmapMotionDirection.OPENING
    )
        private set
    var fromGesture by mutableStateOf(false)
        private set
    /**
     * The logical target state; the finish methods flip it at once, before the spring has settled.
     */
    var committedOpen by mutableStateOf(initialOpen)
        private set
    // 浮层尺寸
    var containerHeightPx by mutableFloatStateOf(1f)
    /**
     * Compared against the raw, uncompressed finger distance, so the rubber band does not delay
     * commit readiness.
     */
    var thresholdPx by mutableFloatStateOf(240f)        // 下拉 commit 距离
    var minFlingPullPx by mutableFloatStateOf(72f)
    var commitFlingVelocityPx by mutableFloatStateOf(2200f)
    var cancelFlingVelocityPx by mutableFloatStateOf(1800f)

    // 拉动阶段极限：容器高度的 0.44，超出部分靠橡皮筋收敛，视觉继续跟手。
    private fun dragLimitPx(): Float = (containerHeightPx * 0.44f).coerceAtLeast(1f)

    // rawPullPx 是手指累计位移；经橡皮筋压缩后按容器高度换算成进度，上限 0.44。
    private fun dragFraction(): Float {
        // Example: a container height of 1000 gives a limit of 440, so the fraction can never
        // exceed 440/1000 = 0.44.
        val compressed = heatmapRubberBand(rawPullPx, dragLimitPx())
        val h = containerHeightPx.coerceAtLeast(1f)
        return (compressed / h).coerceIn(0f, 0.44f)
    }

    // handoffProgress：commit 后最开始几帧 Animatable 还没 snapTo 到 currentFraction，
    // 为了让渲染层和手指位置无缝衔接，我们显式用 handoffProgress 作为本帧进度。
    private var handoffProgress: Float? by mutableStateOf(null)

    // 当前实际进度：拖动时用橡皮筋进度，否则走 Animatable
    fun effectiveProgress(): Float = when {
        isDraggingOpen  -> dragFraction()                 // 0 -> 0.44
        isDraggingClose -> 1f - dragFraction()            // 1 -> 0.56
        handoffProgress != null -> handoffProgress!!
        else -> progress.value.coerceIn(0f, 1f)
    }

    /**
     * Both ends are excluded, so a settled 0 or 1 counts as idle even when the Animatable stopped
     * just short of the end.
     */
    val isActive: Boolean get() = isDraggingOpen || isDraggingClose || effectiveProgress() in 0.001f..0.999f
    /**
     * The thresholds overlap: at progress 0.5 both views are mounted, and the records view only
     * unmounts once the heatmap has reached 0.999.
     */
    val isHeatmapMounted: Boolean get() = committedOpen || isDraggingClose || effectiveProgress() > 0.08f
    val isRecordsMounted: Boolean get() = !committedOpen || isDraggingOpen || isDraggingClose || effectiveProgress() < 0.999f
    val isSettledOnHeatmap: Boolean get() = committedOpen && !isDraggingOpen && !isDraggingClose && effectiveProgress() >= 0.999f

    // ---------- 下拉展开 ----------

    /** 滚动回调中调用；返回消费的 y。 */
    fun consumePullDownDelta(deltaY: Float): Float {
        // Starting a drag mid-animation at progress 0.3 with height 1000 gives startPx 300, which
        // is mapped back to a raw pull so the drag continues from that point.
        if (!isDraggingOpen) {
            if (deltaY <= 0f) return 0f
            // 从当前进度切入拖动，反推 rawPull 以免跳变
            val startProgress = effectiveProgress()
            val startPx = startProgress * containerHeightPx
            // The running spring must stop here, or it would keep writing progress while the
            // finger drives it.
            animationJob?.cancel()
            handoffProgress = null
            direction = HeatmapMotionDirection.OPENING
            fromGesture = true
            isDraggingOpen = true
            isDraggingClose = false
            rawPullPx = heatmapInverseRubberBand(startPx, dragLimitPx())
        }
        // 零暂停 reverse：允许 rawPullPx 回到 0，进度反向打回初始态，跟手线退回浮层收起
        val raw = rawPullPx
        // Clamping at zero keeps the drag from going past the closed state.
        val next = (raw + deltaY).coerceAtLeast(0f)
        rawPullPx = next
        // Example: with threshold 240, a raw pull of 300 gives 1.25 and ready is true; the value
        // is capped at 1.35.
        lastPullFraction = (next / thresholdPx.coerceAtLeast(1f)).coerceIn(0f, 1.35f)
        lastPullReady = next >= thresholdPx
        // Example: with raw 20 and delta -50, this returns -20, so the remaining -30 is left for
        // the child list to scroll.
        if (next <= 0f && deltaY < 0f) {
            // 反向把手指拉回初始态：结束拖动并直接落回 0。
            isDraggingOpen = false
            fromGesture = false
            lastPullFraction = 0f
            lastPullReady = false
            snapToImmediate(0f)
            return -raw
        }
        // Outside the zero clamp this equals deltaY, so the whole delta is consumed.
        return (next - raw)
    }

    fun finishPullDown(velocityY: Float, onCommit: () -> Unit) {
        // Read before isDraggingOpen is cleared, since after that effectiveProgress would switch
        // to the stale Animatable value.
        val startFraction = effectiveProgress()
        val shouldOpen = shouldCommitHeatmapSwipe(
            rawPullPx = rawPullPx,
            thresholdPx = thresholdPx,
            pullVelocityPxPerSec = velocityY,
            minFlingPullPx = minFlingPullPx,
            commitFlingVelocityPxPerSec = commitFlingVelocityPx,
            cancelFlingVelocityPxPerSec = cancelFlingVelocityPx
        )
        // Converts px/s into progress units per second. Example: 2000 px/s with height 1000 gives
        // 2, clamped to ±4.
        val v = (velocityY / containerHeightPx.coerceAtLeast(1f)).coerceIn(-4f, 4f)
        // Holds the drag fraction for the frames before animateFrom snaps the Animatable, so the
        // view does not jump back.
        handoffProgress = startFraction
        isDraggingOpen = false
        rawPullPx = 0f
        if (shouldOpen) {
            committedOpen = true
            direction = HeatmapMotionDirection.OPENING
            fromGesture = true
            lastPullReady = true
            // A negative velocity is dropped so the opening spring never starts moving backwards.
            animateFrom(startFraction, 1f, v.coerceAtLeast(0f), useCommitSpring = true)
            onCommit()
        } else {
            committedOpen = false
            animateFrom(startFraction, 0f, v.coerceAtMost(0f), useCommitSpring = false)
        }
    }

    /** 滚动回调中调用；返回消费的 y，与下拉对称。 */
    fun consumePullUpDelta(deltaY: Float): Float {
        if (!isDraggingClose) {
            if (deltaY >= 0f) return 0f
            val startProgress = effectiveProgress()
            // Mirror of the pull-down case: the distance is measured from the open end.
            val startPx = (1f - startProgress) * containerHeightPx
            animationJob?.cancel()
            handoffProgress = null
            direction = HeatmapMotionDirection.CLOSING
            fromGesture = true
            isDraggingClose = true
            isDraggingOpen = false
            rawPullPx = heatmapInverseRubberBand(startPx, dragLimitPx())
        }
        val raw = rawPullPx
        // An upward drag has a negative deltaY, so subtracting it makes an upward pull grow
        // rawPullPx.
        val next = (raw - deltaY).coerceAtLeast(0f)   // 向上拖动为正
        rawPullPx = next
        lastPullFraction = (next / thresholdPx.coerceAtLeast(1f)).coerceIn(0f, 1.35f)
        lastPullReady = next >= thresholdPx
        // Example: with raw 20 and delta +50, this returns 20, and the remaining 30 passes down to
        // the child.
        if (next <= 0f && deltaY > 0f) {
            isDraggingClose = false
            fromGesture = false
            lastPullFraction = 0f
            lastPullReady = false
            snapToImmediate(1f)
            return raw
        }
        return -(next - raw)
    }

    fun finishPullUp(velocityY: Float, onCommit: () -> Unit) {
        val startFraction = effectiveProgress()
        // The velocity is negated so that an upward fling counts as pulling in the commit
        // direction.
        val shouldClose = shouldCommitHeatmapSwipe(
            rawPullPx = rawPullPx,
            thresholdPx = thresholdPx,
            pullVelocityPxPerSec = -velocityY,
            minFlingPullPx = minFlingPullPx,
            commitFlingVelocityPxPerSec = commitFlingVelocityPx,
            cancelFlingVelocityPxPerSec = cancelFlingVelocityPx
        )
        val v = (velocityY / containerHeightPx.coerceAtLeast(1f)).coerceIn(-4f, 4f)
        handoffProgress = startFraction
        isDraggingClose = false
        rawPullPx = 0f
        if (shouldClose) {
            committedOpen = false
            direction = HeatmapMotionDirection.CLOSING
            fromGesture = true
            lastPullReady = true
            animateFrom(startFraction, 0f, v.coerceAtMost(0f), useCommitSpring = true)
            onCommit()
        } else {
            committedOpen = true
            animateFrom(startFraction, 1f, v.coerceAtLeast(0f), useCommitSpring = false)
        }
    }

    // ---------- 外部状态同步 ----------

    fun syncExternalTarget(showHeatmap: Boolean, enabled: Boolean) {
        val target = if (showHeatmap) 1f else 0f
        // While disabled, no spring runs; progress jumps straight to the target and all drag state
        // is cleared.
        if (!enabled) {
            committedOpen = showHeatmap
            // 禁用时把拖动态清回静止态，并直接落到目标进度。
            isDraggingOpen = false
            isDraggingClose = false
            rawPullPx = 0f
            fromGesture = false
            lastPullFraction = 0f
            lastPullReady = false
            snapToImmediate(target)
            return
        }
        val current = effectiveProgress()
        // Repeated calls with the same target do not restart anything while a spring runs, while a
        // drag is in progress, or once progress is within 0.002 of the target.
        if (committedOpen == showHeatmap && (animationJob?.isActive == true || isDraggingOpen || isDraggingClose || abs(current - target) < 0.002f)) return
        committedOpen = showHeatmap
        isDraggingOpen = false
        isDraggingClose = false
        rawPullPx = 0f
        // Direction and gesture flags are reset only when starting from a settled end; reversing
        // mid-flight keeps the previous values.
        if (current <= 0.02f && showHeatmap) {
            direction = HeatmapMotionDirection.OPENING
            fromGesture = false
            lastPullFraction = 0f
            lastPullReady = false
        } else if (current >= 0.98f && !showHeatmap) {
            direction = HeatmapMotionDirection.CLOSING
            fromGesture = false
            lastPullFraction = 0f
            lastPullReady = false
        }
        handoffProgress = current
        animateFrom(current, target, 0f, useCommitSpring = true)
    }

    // ---------- NestedScroll connections ----------

    fun pullDownConnection(enabled: Boolean, onCommit: () -> Unit): NestedScrollConnection =
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct finger scrolls are handled; fling-driven scroll deltas pass through
                // untouched.
                if (!enabled || source != NestedScrollSource.UserInput) return Offset.Zero
                // 展开拖动中上滑(dy<0)：先由拖动回退消费
                if (isDraggingOpen && available.y < 0f) {
                    // While an opening drag is active, an upward scroll first shrinks the pull
                    // before the child list can scroll.
                    val consumed = consumePullDownDelta(available.y)
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (!enabled || source != NestedScrollSource.UserInput) return Offset.Zero
                // A positive available y after the child scrolled is downward movement the child
                // could not use, so it starts or extends the pull.
                if (available.y > 0f) {
                    val leftover = consumePullDownDelta(available.y)
                    return Offset(0f, leftover)
                }
                return Offset.Zero
            }
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (isDraggingOpen) {
                    finishPullDown(available.y, onCommit)
                    // Returning the full velocity stops the child from flinging while the overlay
                    // animates.
                    return Velocity(0f, available.y)
                }
                return Velocity.Zero
            }
        }

    fun pullUpConnection(enabled: Boolean, onCommit: () -> Unit): NestedScrollConnection =
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!enabled || source != NestedScrollSource.UserInput) return Offset.Zero
                // Mirror: during a closing drag, a downward scroll first shrinks the pull.
                if (isDraggingClose && available.y > 0f) {
                    val consumed = consumePullUpDelta(available.y)
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (!enabled || source != NestedScrollSource.UserInput) return Offset.Zero
                // A negative available y after the child scrolled is upward movement the child
                // could not use.
                if (available.y < 0f) {
                    val leftover = consumePullUpDelta(available.y)
                    return Offset(0f, leftover)
                }
                return Offset.Zero
            }
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (isDraggingClose) {
                    finishPullUp(available.y, onCommit)
                    return Velocity(0f, available.y)
                }
                return Velocity.Zero
            }
        }

    /**
     * Every launch goes through this handle so the previous job can be cancelled first.
     */
    private var animationJob: Job? = null

    // 立即切换（零延迟跟手）
    private fun snapToImmediate(target: Float) {
        animationJob?.cancel()
        // The target is visible from the first read, before the launched snapTo has finished.
        handoffProgress = target
        animationJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            progress.snapTo(target)
            handoffProgress = null
        }
    }

    private fun animateFrom(
        startProgress: Float,
        target: Float,
        initialVelocity: Float,
        useCommitSpring: Boolean
    ) {
        animationJob?.cancel()
        val spec = if (useCommitSpring) HeatmapCommitSpring else HeatmapCancelSpring
        animationJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Snapping to startProgress before clearing handoffProgress lets the Animatable take
            // over at the exact value on screen.
            progress.snapTo(startProgress)
            handoffProgress = null
            // If this job is cancelled by a new drag or animation, animateTo throws, so the flag
            // reset below is skipped.
            progress.animateTo(target, spec, initialVelocity)
            // reset 延迟到动画真正落到 target 附近再清（且用户没在新一轮拖动里）
            if (abs(progress.value - target) < 0.01f && !isDraggingOpen && !isDraggingClose) {
                fromGesture = false
                lastPullFraction = 0f
                lastPullReady = false
            }
        }
    }
}
