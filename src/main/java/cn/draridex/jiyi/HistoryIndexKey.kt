/*
 * Holds a private identity lambda that returns its Int index unchanged, so 3 gives 3.
 */
package cn.draridex.jiyi

private val historyIndexKey = { index: Int -> index }
