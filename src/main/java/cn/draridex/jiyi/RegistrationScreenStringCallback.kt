/*
 * A String callback that ignores its value, acting as a no-op handler.
 */
package cn.draridex.jiyi

private object RegistrationScreenStringCallback : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
