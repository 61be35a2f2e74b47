/*
 * Formats offsets from a recording's start as day keys, full dates and clock times in the
 * recording's zone. When startedAt is not positive there is no absolute start, so offsets are
 * shown as elapsed values instead.
 */
package cn.draridex.jiyi

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RecordingOverviewTimes(
    private val startedAt: Long,
    durationMs: Long,
    timeZoneId: String,
    locale: Locale = Locale.getDefault()
) {
    private val zone = TimeZone.getTimeZone(timeZoneId)
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }
    private val dateFormat by lazy { DateFormat.getDateInstance(DateFormat.FULL, locale).apply { timeZone = zone } }
    /**
     * The last millisecond decides the span, so a 23:00 start with a two-hour duration ends on the
     * next day and gets date-time stamps.
     */
    private val clockFormat by lazy {
        val start = day(0L)
        val end = day((durationMs - 1L).coerceAtLeast(0L))
        val formatter = if (start != end) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
        else DateFormat.getTimeInstance(DateFormat.SHORT, locale)
        formatter.apply { timeZone = zone }
    }

    /**
     * Without a start, the day key is the whole-day index of the offset.
     */
    fun day(offsetMs: Long): String = if (startedAt <= 0L) (offsetMs / 86_400_000L).toString()
    else dayFormat.format(Date(startedAt + offsetMs))

    /**
     * Without a start, the offset is truncated to whole days, so 90,000,000 ms is shown as
     * 86,400,000 ms.
     */
    fun date(offsetMs: Long): String = if (startedAt <= 0L) recordingTime((offsetMs / 86_400_000L) * 86_400_000L)
    else dateFormat.format(Date(startedAt + offsetMs))

    fun clock(offsetMs: Long): String = if (startedAt <= 0L) recordingTime(offsetMs)
    else clockFormat.format(Date(startedAt + offsetMs))

    /**
     * An empty or reversed range shows only the start time.
     */
    fun range(startMs: Long, endMs: Long): String = if (endMs > startMs) "${clock(startMs)}—${clock(endMs)}" else clock(startMs)
}
