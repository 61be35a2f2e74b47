/*
 * An identity lambda that returns its Int argument unchanged.
 */
package cn.draridex.jiyi

internal val IntIdentity: (Int) -> Int = { it }
