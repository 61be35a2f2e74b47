/*
 * Shows one short message at a time below the middle of the screen. TopToast.show publishes the
 * text on a state flow and schedules its removal on the main looper. TopToastHost collects that
 * flow, animates the message in and out, and calls TopToast.extend so removal follows the
 * accessibility manager's recommended timeout. A newer message replaces the current one and
 * cancels its pending removal.
 */
package cn.draridex.jiyi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

object TopToast {
    private val handler = Handler(Looper.getMainLooper())
    private val mutable = MutableStateFlow<TopToastMessage?>(null)
    /**
     * Grows by one for each shown message, so extend can tell whether its message is still the
     * current one.
     */
    private var nextId = 0L
    /**
     * A single shared Runnable, so removeCallbacks cancels whichever removal is pending before
     * another is scheduled.
     */
    private val dismiss = Runnable { mutable.value = null }
    val message: StateFlow<TopToastMessage?> = mutable.asStateFlow()

    fun show(text: String, durationMs: Long = 3000) {
        handler.post {
            handler.removeCallbacks(dismiss)
            // Repeated identical text still gets a fresh id, so the host's effect restarts.
            mutable.value = TopToastMessage(++nextId, text, durationMs)
            handler.postDelayed(dismiss, durationMs)
        }
    }

    fun extend(id: Long, durationMs: Long) {
        val value = mutable.value
        // Ignores a late call for a message already dismissed or replaced, so it cannot move a
        // newer message's removal.
        if (value == null || value.id != id) return
        handler.removeCallbacks(dismiss)
        // Counts from the message's startedAt, not from now. For example, startedAt 1000,
        // durationMs 6000 and uptime 1500 give 5500; a time already passed gives 0, which removes
        // it at once.
        val remaining = (value.startedAt + durationMs - SystemClock.uptimeMillis()).coerceAtLeast(0)
        handler.postDelayed(dismiss, remaining)
    }
}

@Composable
fun TopToastHost(modifier: Modifier = Modifier) {
    val message by TopToast.message.collectAsState()
    // Keeps the last text so it stays visible while the exit animation runs
    var displayedMessage by remember { mutableStateOf("") }
    val accessibilityManager = LocalAccessibilityManager.current

    LaunchedEffect(message) {
        // On null, returns without clearing displayedMessage, so the exit animation still shows
        // the old text.
        val current = message ?: return@LaunchedEffect
        displayedMessage = current.text
        // Stretch the display time to the accessibility service's recommendation
        val recommendedMs = accessibilityManager?.calculateRecommendedTimeoutMillis(
            originalTimeoutMillis = current.durationMs,
            containsIcons = false,
            containsText = true,
            containsControls = false
        ) ?: current.durationMs
        // Without an accessibility manager, the original duration goes in and removal stays at the
        // same moment.
        TopToast.extend(current.id, recommendedMs)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Centred with its middle pushed down by a quarter of the available height; it slides by
        // its own height on entry and exit.
        AnimatedVisibility(
            visible = message != null,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 0.dp, y = maxHeight * 0.25f)
                .padding(horizontal = 20.dp, vertical = 0.dp),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .shadow(8.dp, RoundedCornerShape(16.dp))
                    .background(recorderSurface, RoundedCornerShape(16.dp))
                    .semantics {
                        // Screen readers announce new text without cutting off current speech.
                        liveRegion = LiveRegionMode.Polite
                    }
            ) {
                Text(
                    text = displayedMessage,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                    color = recorderInk
                )
            }
        }
    }
}
