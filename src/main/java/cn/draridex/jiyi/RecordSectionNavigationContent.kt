/*
 * Wraps the record section navigation bar in an invocable object that holds the scroll,
 * visibility, selection and coroutine state and, when invoked inside a composable, hands them to
 * RecordSectionNavigation. The selected section is read from sectionTargetState on each call. The
 * callback gets the same target, scroll and job state holders as the bar, so both work on one
 * shared set of state.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class RecordSectionNavigationContent(
    private val sections: List<RecordSection>,
    private val detailScroll: LazyListState,
    private val sectionVisibility: RecordSectionVisibility,
    private val sectionTargetState: MutableState<String?>,
    private val sectionScope: CoroutineScope,
    private val dismissTitleEditState: MutableState<Int>,
    private val selectionResetKeyState: MutableState<Int>,
    private val sectionRequestState: MutableState<Int>,
    private val sectionJumpState: MutableState<Job?>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        RecordSectionNavigation(
            sections = sections,
            readingState = detailScroll,
            jumpTarget = sectionTargetState.value,
            visible = sectionVisibility.visible,
            onJump = sectionSelectedHandler(
                sectionScope = sectionScope,
                dismissTitleEdit = dismissTitleEditState,
                selectionResetKey = selectionResetKeyState,
                sectionRequest = sectionRequestState,
                sectionJump = sectionJumpState,
                sectionTarget = sectionTargetState,
                detailScroll = detailScroll
            )
        )
    }
}
