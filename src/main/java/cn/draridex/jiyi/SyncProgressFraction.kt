/*
 * Computes sync progress as received divided by size, clamped to zero through one.
 */
package cn.draridex.jiyi

private val CardSyncUi.syncProgressFraction: Float
    get() = (received.toDouble() / size).toFloat().coerceIn(0f, 1f)
