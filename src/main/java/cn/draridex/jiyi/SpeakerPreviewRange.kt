/*
 * Holds a preview span as start and end times in milliseconds.
 */
package cn.draridex.jiyi

data class SpeakerPreviewRange(val startMs: Long, val endMs: Long)
