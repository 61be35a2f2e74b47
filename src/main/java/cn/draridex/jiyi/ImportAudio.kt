/*
 * Describes one audio file to import, with time 0, time source "unknown" and duration -1 by
 * default.
 */
package cn.draridex.jiyi

data class ImportAudio(val path: String, val uri: String, val name: String, val time: Long = 0, val timeSource: String = "unknown", val durationMs: Long = -1)
