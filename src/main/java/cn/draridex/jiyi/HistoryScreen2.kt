/*
 * Does nothing when invoked and returns Unit; it is a shared no-op callback.
 */
package cn.draridex.jiyi

internal object HistoryScreen2 : () -> Unit {
    override fun invoke() = Unit
}
