/*
 * Pairs a key with a device key; equality compares both fields.
 */
package cn.draridex.jiyi

data class RecordingCardSource(
    val key: String,
    val deviceKey: String
)
