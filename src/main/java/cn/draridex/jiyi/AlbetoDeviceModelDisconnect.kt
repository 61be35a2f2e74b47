/*
 * Stops any file sync before disconnecting the agent, both inside attempt.
 */
package cn.draridex.jiyi

import sdk.PlaudDeviceAgent

private fun AlbetoDeviceModel.disconnectAgent() {
    attempt {
        PlaudDeviceAgent.stopSyncFile()
        PlaudDeviceAgent.disconnect()
    }
}
