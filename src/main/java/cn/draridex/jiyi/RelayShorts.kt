/*
 * Hands each sample array unchanged to emit and suspends until emit returns.
 */
package cn.draridex.jiyi

internal suspend fun relayShorts(ss: ShortArray, emit: suspend (ShortArray) -> Unit) { emit(ss) }
