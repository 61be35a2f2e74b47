/*
 * Forwards each sample array unchanged to emit, the same way relayShorts does.
 */
package cn.draridex.jiyi

internal suspend fun relayShorts2(ss: ShortArray, emit: suspend (ShortArray) -> Unit) { emit(ss) }
