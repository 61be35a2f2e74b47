/*
 * Plays a haptic tick and flags the rail as user-scrolling, then in a coroutine animates the rail
 * to this index, jumps to the section and clears the flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SectionTickAction(
    private val haptics: RecordSectionHaptics,
    private val scope: CoroutineScope,
    private val userScrolling: MutableState<Boolean>,
    private val rail: LazyListState,
    private val index: Int,
    private val section: RecordSection,
    private val jump: State<(RecordSection) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        haptics.tick()
        userScrolling.value = true
        scope.launch {
            rail.animateScrollToItem(index)
            jump.value(section)
            // Runs only after the animation and jump finish, so a cancelled animation skips both
            // the jump and this reset.
            userScrolling.value = false
        }
    }
}
