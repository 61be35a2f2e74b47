/*
 * Sets the shared userScrolling flag to true at the start of each drag; other collectors and
 * actions reset it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Tracks user-initiated scrolls ([DragInteraction.Start]). */
internal class UserScrollCollector(private val userScrolling: MutableState<Boolean>) :
    FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Drag stops and cancels are ignored, so this collector only ever turns the flag on.
        if (value is DragInteraction.Start) userScrolling.value = true
    }
}
