/*
 * Collects list interactions and clears the shared following flag when a drag begins, so a manual
 * scroll stops automatic following; drag stops and other interactions leave it unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class DragStartFollowingCollector(
    private val following: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            following.value = false
        }
    }
}
