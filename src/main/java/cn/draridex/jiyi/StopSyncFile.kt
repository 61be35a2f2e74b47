/*
 * Callable object that stops the agent's file sync when invoked.
 */
package cn.draridex.jiyi

import sdk.PlaudDeviceAgent

private object StopSyncFile : () -> Unit { override fun invoke() { PlaudDeviceAgent.stopSyncFile() } }
