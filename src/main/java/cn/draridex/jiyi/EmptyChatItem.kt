/*
 * Lazy-list item content that shows the EmptyChat placeholder for the given noteCount. It never
 * uses the LazyItemScope receiver.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class EmptyChatItem(private val noteCount: Int) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // The skip test uses mask 0x51 and value 16 rather than the bubble lambdas' 0xb and 2.
        // When it matches and the composer is skipping, the previous placeholder is kept.
        if ((p3 and 0x51) != 16 || !p2.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-2020388961, p3, -1, "cn.draridex.jiyi.ChatScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:267)")
            }
            EmptyChat(noteCount, p2, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p2.skipToGroupEnd()
        }
    }
}
