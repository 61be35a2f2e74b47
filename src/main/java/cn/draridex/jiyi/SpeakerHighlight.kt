/*
 * Holds one span's start and end offsets and its color value.
 */
package cn.draridex.jiyi

data class SpeakerHighlight(val start: Int, val end: Int, val color: Long)
