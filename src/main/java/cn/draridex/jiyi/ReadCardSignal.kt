/*
 * Reads the connected RSSI for an address through the gateway, returning its nullable result.
 */
package cn.draridex.jiyi

internal suspend fun RecordingCardModel.readCardSignal(address: String): Int? =
    gateway.readConnectedRssi(address)
