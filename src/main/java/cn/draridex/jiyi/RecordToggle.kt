/*
 * Callable that starts or stops recording on the agent, per start.
 */
package cn.draridex.jiyi

import sdk.PlaudDeviceAgent

private class RecordToggle(private val start: Boolean) : () -> Unit {
    override fun invoke() {
        if (start) PlaudDeviceAgent.startRecord(0) else PlaudDeviceAgent.stopRecord(0)
    }
}
