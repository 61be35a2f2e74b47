/*
 * Three priority levels for history rows, from TRANSCRIBING down to NORMAL.
 */
package cn.draridex.jiyi

internal enum class HistoryPriority { TRANSCRIBING, AWAITING_TRANSCRIPTION, NORMAL }
