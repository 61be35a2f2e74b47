/*
 * When scrolling stops after a user-started scroll, jumps to the section under the rail's center
 * and then clears the shared flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** Jumps to the centered section whenever a user scroll settles. */
internal class ScrollEndCollector(
    private val sections: List<RecordSection>,
    private val rail: LazyListState,
    private val userScrolling: MutableState<Boolean>,
    private val jump: State<(RecordSection) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A stop with the flag unset does nothing.
        if (!value && userScrolling.value) {
            // If the centered index lies outside sections, no jump happens, yet the flag is still
            // cleared.
            sections.getOrNull(centeredSection(rail))?.let(jump.value)
            userScrolling.value = false
        }
    }
}
