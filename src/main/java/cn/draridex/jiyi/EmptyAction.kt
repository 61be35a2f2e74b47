/*
 * Shared no-op action for places that require a callback.
 */
package cn.draridex.jiyi

private object EmptyAction : () -> Unit {
    override fun invoke() {
    }

}
