/*
 * Records a named field together with start and end offsets.
 */
package cn.draridex.jiyi

data class SourceLocation(val field: String, val start: Int, val end: Int)
