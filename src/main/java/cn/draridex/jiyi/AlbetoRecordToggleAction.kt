/*
 * Toggles recording: when recording is true it raises the shared stop flag, and otherwise,
 * including null, it asks the model to start.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class AlbetoRecordToggleAction(
    private val model: AlbetoDeviceModel,
    private val state: State<AlbetoState>,
    private val stop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (state.value.recording == true) stop.value = true else model.record(true)
    }
}
