/*
 * A single shared Long callback that does nothing with the value it receives.
 */
package cn.draridex.jiyi

private object IgnoreLongAction : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
