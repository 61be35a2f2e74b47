/*
 * Scrolls a tab into view only when it is active; an inactive tab returns at once without
 * suspending.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

suspend fun revealTab(active: Boolean, bringIntoView: BringIntoViewRequester) {
    if (active) {
        // Wait one frame so the tab is laid out before scrolling to it
        withFrameNanos {}
        bringIntoView.bringIntoView()
    }
}
