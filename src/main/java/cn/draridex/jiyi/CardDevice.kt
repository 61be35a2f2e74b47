/*
 * Describes one discovered card by name, address and signal strength, with optional serial and
 * model details.
 */
package cn.draridex.jiyi

data class CardDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val serial: String = "",
    val model: String = "",
    val protocolSupported: Boolean = true,
    val hasBroadcastName: Boolean = true,
)
