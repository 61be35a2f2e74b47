/*
 * Describes one listed device, with its own callback that connects to it.
 */
package cn.draridex.jiyi

data class DeviceChoice(
    val name: String,
    val identity: String,
    val rssi: Int,
    val supported: Boolean,
    val connect: () -> Unit
)
