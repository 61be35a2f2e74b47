/*
 * Pairs an integer label with a string value, compared by content.
 */
package cn.draridex.jiyi

internal data class ParameterValue(val label: Int, val value: String)
