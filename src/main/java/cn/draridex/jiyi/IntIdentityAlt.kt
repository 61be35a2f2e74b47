/*
 * A second, separate identity lambda that returns its Int argument unchanged.
 */
package cn.draridex.jiyi

internal val IntIdentityAlt: (Int) -> Int = { it }
