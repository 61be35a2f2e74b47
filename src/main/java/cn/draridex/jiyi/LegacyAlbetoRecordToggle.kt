/*
 * A no-argument callback toggling recording: if the screen state's recording is true it sets the
 * stop flag; otherwise, including null, it calls model.record(true).
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class LegacyAlbetoRecordToggle(
    private val model: LegacyAlbetoModel,
    private val state: State<LegacyAlbetoState>,
    private val stop: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = if (legacyAlbetoScreenState(state).recording == true) setStop(stop = stop, newValue = true) else model.record(true)
}
