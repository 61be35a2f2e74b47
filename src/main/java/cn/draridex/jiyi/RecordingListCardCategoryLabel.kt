/*
 * Draws one category's label text as a composable function object that takes the composer and
 * change flags itself. It skips all work when the runtime reports nothing changed. Otherwise it
 * wraps the drawing in trace events while tracing is active and shows the string resource named by
 * the category's labelRes.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

internal class RecordingListCardCategoryLabel(
    private val choice: RecordingCategory,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Only when the masked flags equal 2 and the composer allows skipping is the whole group
        // skipped; any other flag value redraws the label.
        if ((changed and 0b1011) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -252482608, changed, -1,
                    "cn.draridex.jiyi.RecordingListCard.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RecordingListCard.kt:90)"
                )
            }
            val label: @Composable () -> Unit = {
                Text(stringResource(choice.labelRes))
            }
            // A composable lambda is a (Composer, Int) -> Unit at runtime; run it with the given composer.
            @Suppress("UNCHECKED_CAST")
            val render = label as (Composer, Int) -> Unit
            render(composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
