/*
 * A shared do-nothing function object for any () -> Unit callback.
 */
package cn.draridex.jiyi

object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
