/*
 * Ignores its string argument and does nothing, returning Unit.
 */
package cn.draridex.jiyi

private object SettingsScreenLambda5 : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
