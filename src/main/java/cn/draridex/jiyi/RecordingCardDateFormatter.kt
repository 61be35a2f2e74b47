/*
 * Formats card start times for display, letting a per-call zone id override the system zone.
 */
package cn.draridex.jiyi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 复用同一个 SimpleDateFormat 以 `MM-dd HH:mm` 格式化卡片时间，仅在时区变化时切换时区。
 * 非线程安全。
 */
class RecordingCardDateFormatter(
    locale: Locale,
    private val systemZone: TimeZone = TimeZone.getDefault()
) {
    private var currentZoneId: String? = null
    private val date = SimpleDateFormat("MM-dd HH:mm", locale).apply {
        timeZone = systemZone
    }

    fun format(startedAt: Long, zoneId: String?): String {
        // `currentZoneId` starts null, so the first null call skips this and uses the zone set in
        // the constructor.
        if (currentZoneId != zoneId) {
            date.timeZone = if (zoneId == null) systemZone else TimeZone.getTimeZone(zoneId).takeIf { it.id != "GMT" || zoneId == "GMT" } ?: systemZone
            currentZoneId = zoneId
        }
        return date.format(Date(startedAt))
    }
}
