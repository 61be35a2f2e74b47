/*
 * Responds to the scan-timeout callback by simply calling stopScan.
 */
package cn.draridex.jiyi

internal suspend fun AlbetoDeviceModel.bleScanOverTime() { stopScan() }
