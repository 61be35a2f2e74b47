/*
 * OTA battery gate (30–100, null fails) and the shared protocol-check helper.
 */
package cn.draridex.jiyi

const val CARD_OTA_MIN_BATTERY = 30

fun cardOtaBatteryReady(battery: Int?) = battery in CARD_OTA_MIN_BATTERY..100

fun otaRequire(ok: Boolean, reason: String = "protocol") {
    if (!ok) throw CardOtaFailure(reason)
}
