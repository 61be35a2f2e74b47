/*
 * Turns a recording file name that starts with a 14-digit local timestamp into a display title. It
 * gives today or yesterday with a short time, otherwise a medium date with a short time, and falls
 * back to the raw name when that prefix does not parse.
 */
package cn.draridex.jiyi

import android.content.Context

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

internal class CardRecordingDates(
    private val context: Context,
    locale: Locale,
    private val zone: ZoneId,
) {
    private val parser = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply {
        isLenient = false
    }
    private val time = DateFormat.getTimeInstance(DateFormat.SHORT, locale)
    private val dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)

    fun title(name: String, today: LocalDate): String {
        // Non-lenient parsing rejects out-of-range fields, so names shorter than 14 characters or
        // without a timestamp prefix come back unchanged.
        val start = runCatching { parser.parse(name.take(14)) }.getOrNull() ?: return name
        val day = start.toInstant().atZone(zone).toLocalDate()
        return when {
            // Days after today also get the today label.
            day >= today -> context.getString(R.string.card_sync_today, time.format(start))
            day == today.minusDays(1) -> context.getString(R.string.card_sync_yesterday, time.format(start))
            else -> dateTime.format(start)
        }
    }
}
