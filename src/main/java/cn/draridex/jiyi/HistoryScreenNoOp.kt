/*
 * A shared callback that does nothing, for slots that need a () -> Unit but have no action.
 */
package cn.draridex.jiyi

internal object HistoryScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
