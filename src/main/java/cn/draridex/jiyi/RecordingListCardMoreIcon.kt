/*
 * Draws the card's more-actions icon as a composable function object that takes the composer and
 * change flags itself. The icon uses the ic_record_more drawable with a localized content
 * description. It is tinted with the muted card color passed in at construction. Trace events
 * bracket the drawing only while a trace is in progress.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

internal class RecordingListCardMoreIcon(
    private val cardMuted: Color,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When the flags masked with 0b1011 equal 2 and the composer is skipping, the icon is left
        // as it was and nothing is drawn again.
        if ((changed and 0b1011) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -918265597, changed, -1,
                    "cn.draridex.jiyi.RecordingListCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingListCard.kt:86)"
                )
            }
            val icon: @Composable () -> Unit = {
                Icon(
                    painter = painterResource(R.drawable.ic_record_more),
                    contentDescription = stringResource(R.string.recording_more_actions),
                    tint = cardMuted,
                )
            }
            // A composable lambda is a (Composer, Int) -> Unit at runtime; run it with the given composer.
            @Suppress("UNCHECKED_CAST")
            val render = icon as (Composer, Int) -> Unit
            render(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
