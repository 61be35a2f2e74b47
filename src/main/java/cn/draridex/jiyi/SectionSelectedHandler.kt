/*
 * Builds the handler that runs when a record section is picked. Each call bumps the dismiss and
 * selection-reset counters and takes a new request number. It then cancels any running jump, marks
 * the section key as the target, and launches the scroll in sectionScope.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A newer jump preempts an in-flight one: the previous job is cancelled
 * before the new one is launched.
 */
internal fun sectionSelectedHandler(
    sectionScope: CoroutineScope,
    dismissTitleEdit: MutableState<Int>,
    selectionResetKey: MutableState<Int>,
    sectionRequest: MutableState<Int>,
    sectionJump: MutableState<Job?>,
    sectionTarget: MutableState<String?>,
    detailScroll: LazyListState,
): (RecordSection) -> Unit = { section ->
    dismissTitleEdit.value++
    selectionResetKey.value++
    sectionRequest.value += 1
    val request = sectionRequest.value
    sectionJump.value?.cancel()
    sectionTarget.value = section.key
    sectionJump.value = sectionScope.launch {
        // The captured request lets cleanup clear sectionTarget only when no newer pick has since
        // incremented sectionRequest.
        awaitSectionJump(
            detailScroll = detailScroll,
            section = section,
            request = request,
            sectionRequest = sectionRequest,
            sectionTarget = sectionTarget,
        )
    }
}
