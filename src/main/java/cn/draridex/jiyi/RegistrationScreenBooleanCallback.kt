/*
 * A Boolean callback that ignores its value, acting as a no-op handler.
 */
package cn.draridex.jiyi

private object RegistrationScreenBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
