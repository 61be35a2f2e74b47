/*
 * Pairs a recording session id with its size in bytes.
 */
package cn.draridex.jiyi

data class AlbetoRecording(val session: Long, val bytes: Long)
