/*
 * Renders the lazy-list row at a given index. It casts the item to LiveSegment, decides whether a
 * distinct translation exists, formats the start time and checks the marks. These results go to
 * LiveCaptionItemContent inside a rounded surface. The time and mark results are remembered
 * against the segment bounds, so they are recomputed only when those inputs change.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class LiveCaptionItem(
    private val items: List<*>,
    private val showTranslation: Boolean,
    private val marks: List<Number>,
    private val showOriginal: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if items holds anything other than a LiveSegment.
        val segment = items.get(index) as LiveSegment
        // translated needs translation mode, a non-blank translation and a translation that
        // differs from the text; a translation equal to the text gives false, so the same words
        // are not shown twice.
        val translated = if (showTranslation) {
            if (!segment.translation.isBlank()) {
                !(segment.translation == segment.text)
            } else {
                false
            }
        } else {
            false
        }
        val startMs = segment.startMs
        // Keyed on startMs only, so the label is reformatted only when the start time changes.
        val time = remember(startMs) {
            recordingTime(segment.startMs)
        }
        val startMs2 = segment.startMs
        val endMs = segment.endMs
        // A segment counts as marked when a mark lies between its start and one second past its end.
        val marked = remember(marks, startMs2, endMs) {
            var found = false
            // Stops at the first match; an empty marks list gives false.
            for (mark in marks) {
                val longValue = mark.toLong()
                val startMs3 = segment.startMs
                val endMs2 = segment.endMs
                // Example: a segment spanning 2000 to 4000 ms matches marks from 2000 up to 5000
                // inclusive; marks before 2000 never match.
                if (longValue <= endMs2 + 1000 && startMs3 <= longValue) {
                    found = true
                    break
                }
            }
            found
        }
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = recorderSurface
        ) {
            LiveCaptionItemContent(translated, segment, showTranslation, time, marked, showOriginal).invoke()
        }
    }
}
