/*
 * Records a task's text, its owner and its millisecond offset in the recording.
 */
package cn.draridex.jiyi

data class ChapterTask(val text: String, val owner: String, val offsetMs: Long)
