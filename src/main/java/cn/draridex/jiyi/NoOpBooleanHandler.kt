/*
 * Shared Boolean callback that ignores its argument and does nothing.
 */
package cn.draridex.jiyi

internal object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
