/*
 * Supplies a string callback that ignores its argument and does nothing.
 */
package cn.draridex.jiyi

private object NoOpStringHandler : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
