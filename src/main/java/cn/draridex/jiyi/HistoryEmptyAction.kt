/*
 * A no-op action for any place that requires a () -> Unit callback.
 */
package cn.draridex.jiyi

internal object HistoryEmptyAction : () -> Unit {

    override fun invoke() = Unit
}
