/*
 * Click handler that does nothing when invoked.
 */
package cn.draridex.jiyi

internal object UsageHistoryScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
