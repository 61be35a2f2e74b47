package cn.draridex.jiyi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TopToast {
    private val handler = Handler(Looper.getMainLooper())
    private val mutable = MutableStateFlow<TopToastMessage?>(null)
    private var nextId = 0L
    private val dismiss = Runnable { mutable.value = null }
    val message: StateFlow<TopToastMessage?> = mutable.asStateFlow()

    fun show(text: String, durationMs: Long = 3000) {
        // Posted to the main thread so calls from any thread run in one order.
        handler.post {
            // Cancel the previous dismiss so it cannot clear this newer message early.
            handler.removeCallbacks(dismiss)
            mutable.value = TopToastMessage(++nextId, text, durationMs)
            handler.postDelayed(dismiss, durationMs)
        }
    }

    fun extend(id: Long, durationMs: Long) {
        val value = mutable.value
        // Ignore toasts already replaced or dismissed.
        if (value == null || value.id != id) return
        handler.removeCallbacks(dismiss)
        // Counted from startedAt, not now; a passed deadline gives 0 and dismisses at once.
        val remaining = (value.startedAt + durationMs - SystemClock.uptimeMillis()).coerceAtLeast(0)
        handler.postDelayed(dismiss, remaining)
    }
}
