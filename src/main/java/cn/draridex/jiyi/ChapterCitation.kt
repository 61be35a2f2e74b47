/*
 * Pairs a quoted text with its millisecond offset into a recording.
 */
package cn.draridex.jiyi

data class ChapterCitation(val text: String, val offsetMs: Long)
