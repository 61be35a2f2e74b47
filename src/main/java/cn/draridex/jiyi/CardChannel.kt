/*
 * Names the three channel choices, BLE, WIFI and AUTO, that a card download records.
 */
package cn.draridex.jiyi

enum class CardChannel { BLE, WIFI, AUTO }
