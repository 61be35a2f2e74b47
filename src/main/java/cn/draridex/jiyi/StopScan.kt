/*
 * Callable object that stops the agent's device scan when invoked.
 */
package cn.draridex.jiyi

import sdk.PlaudDeviceAgent

private object StopScan : () -> Unit { override fun invoke() { PlaudDeviceAgent.stopScan() } }
