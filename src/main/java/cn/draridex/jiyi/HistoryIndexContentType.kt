/*
 * Holds a private lambda, typed (Int) -> Int, that returns its index unchanged.
 */
package cn.draridex.jiyi

private val historyIndexContentType: (Int) -> Int = { index -> index }
