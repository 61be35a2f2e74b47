/*
 * Immutable record grouping a device's address, name, rssi and advertisement, with data-class
 * value equality.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyAdvertisement

data class LegacyAlbetoDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val advertisement: LegacyAdvertisement,
)
