/*
 * Sets the shared following flag on every true value collected; false values leave it as it is, so
 * only other code ever clears it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class FollowingCollector(
    private val following: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            following.value = true
        }
    }
}
