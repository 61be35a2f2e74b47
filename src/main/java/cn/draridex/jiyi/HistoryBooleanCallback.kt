/*
 * A boolean callback that ignores its argument, for when a no-op is required.
 */
package cn.draridex.jiyi

internal object HistoryBooleanCallback : (Boolean) -> Unit {

    override fun invoke(value: Boolean) = Unit
}
