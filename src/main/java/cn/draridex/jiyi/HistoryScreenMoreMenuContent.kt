/*
 * Renders the more-menu for the selected record's details and routes its parameter-template action
 * through onOpenRecord. The body follows Compose's skipping protocol. If the changed bits report
 * the inputs unchanged and the composer is skipping, it skips to the group's end. Otherwise it
 * draws the menu, wrapping it in trace events while tracing is active.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class HistoryScreenMoreMenuContent(
    private val selected: HistoryRecord,
    private val model: RecorderViewModel,
    private val onOpenRecord: (String) -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Only when the masked changed bits equal 0b0010 and the composer is skipping is redrawing
        // avoided; any other combination redraws the menu.
        if (changed and 0b1011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    572518875,
                    changed,
                    -1,
                    "cn.draridex.jiyi.HistoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:579)",
                )
            }
            RecordDetailMoreMenu(
                record = selected,
                model = model,
                onOpenParameterTemplateManager = { onOpenRecord("parameters:${selected.id}") },
                composer = composer,
                changed = 72,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
