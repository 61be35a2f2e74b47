/*
 * Section headers for the history list: by day, by duration range, by indexed name label, or
 * unknown under a sort order.
 */
package cn.draridex.jiyi

import android.text.format.DateFormat
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal sealed interface HistorySection {
    data class Day(val date: LocalDate) : HistorySection
    data class Duration(val range: HistoryDurationRange) : HistorySection
    data class Name(val index: Int, val label: String) : HistorySection
    data class Unknown(val order: HistorySort) : HistorySection
}

/**
 * The title line above a group of history rows. A day leaves out the year when it falls in
 * currentYear; a duration range reads in minutes; a name group shows its label; rows without the
 * sort value are grouped as unknown. zone is the zone the days were taken in.
 */
@Composable
internal fun HistorySectionHeader(
    section: HistorySection,
    zone: ZoneId,
    currentYear: Int,
    locale: Locale,
) {
    val title = when (section) {
        is HistorySection.Day -> remember(section, zone, currentYear, locale) {
            val skeleton = if (section.date.year == currentYear) "MMMMdEEEE" else "yMMMMdEEEE"
            section.date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale).withZone(zone))
        }
        is HistorySection.Duration -> section.range.untilMinutes?.let { until ->
            stringResource(R.string.history_duration_range, section.range.fromMinutes, until)
        } ?: stringResource(R.string.history_duration_over, section.range.fromMinutes)
        is HistorySection.Name -> section.label
        is HistorySection.Unknown -> stringResource(R.string.recording_unknown)
    }
    Text(
        text = title,
        modifier = Modifier.padding(top = 8.dp),
        color = recorderMuted,
        style = MaterialTheme.typography.titleSmall
    )
}
