/*
 * A callback that first clears the shared stop flag and then tells the model to stop recording.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class StopRecording(
    private val model: LegacyAlbetoModel,
    private val stop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stop.value = false
        model.record(false)
    }
}
