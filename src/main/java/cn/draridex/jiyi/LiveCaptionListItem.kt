/*
 * Wraps the segment at a given list index in a rounded card for a lazy list. It works out whether
 * a usable translation exists, then passes that and the display flags to
 * LiveCaptionSegmentContent, which draws the card body.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class LiveCaptionListItem(
    private val items: List<LiveSegment>,
    private val showTranslation: Boolean,
    private val showSource: Boolean,
    private val marks: List<Long>,
    private val showOriginal: MutableState<Boolean>,
) {

    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val segment = items[i]
        // A translation counts only when translations are shown, it is non-blank and it differs
        // from the text, so a translation that just repeats the source falls back to the
        // source-only layout.
        val translated = showTranslation && segment.translation.isNotBlank() &&
                segment.translation != segment.text
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = recorderSurface,
        ) {
            LiveCaptionSegmentContent(
                translated = translated,
                segment = segment,
                showSource = showSource,
                showTranslation = showTranslation,
                marks = marks,
                showOriginal = showOriginal,
            ).invoke()

        }
    }
}
