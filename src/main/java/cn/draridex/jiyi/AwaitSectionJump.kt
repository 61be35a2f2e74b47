package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Runs a section jump. Cleanup runs after completion, cancellation and
 * failure, and it only clears a target that is still this request's own.
 */
internal suspend fun awaitSectionJump(
    detailScroll: LazyListState,
    section: RecordSection,
    request: Int,
    sectionRequest: MutableState<Int>,
    sectionTarget: MutableState<String?>,
) {
    try {
        detailScroll.animateRecordSectionJump(section.itemIndex)
    } finally {
        // A newer request has already bumped sectionRequest and set its own target, so clearing
        // here would drop that target.
        if (sectionRequest.value == request) sectionTarget.value = null
    }
}
