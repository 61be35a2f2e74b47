/*
 * Builds the monthly statistics card under the history heatmap. It formats counts for the current
 * locale, sums recording durations and counts records per history type. HistoryHeatmapStatistics
 * derives these values from its parameters and passes label–value pairs to HeatmapMetrics. It then
 * passes each type's count, with the month's record total, to HeatmapTypeStatistic, which draws a
 * proportional bar. activeDays and busiestDayCount arrive precomputed, while record-derived values
 * are recomputed only when the records list changes.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import java.text.NumberFormat
import java.time.YearMonth
import java.time.ZoneId

@Composable
internal fun HistoryHeatmapStatistics(
    month: YearMonth,
    zone: ZoneId,
    records: List<HistoryRecord>,
    activeDays: Int,
    busiestDayCount: Int
) {
    val locale = LocalConfiguration.current.locales[0]
    // The formatter is cached per locale so recomposition does not rebuild it; in an English
    // locale 1234 is shown as "1,234".
    val countFormatter = remember(locale) { NumberFormat.getIntegerInstance(locale) }
    val monthDuration = remember(records) {
        // Each record contributes its own durationMs when it is non-negative, otherwise
        // result.sourceDurationMs when that is non-negative; records with neither are dropped
        // rather than counted as zero.
        val durations = records
            .mapNotNull { it.durationMs?.takeIf { duration -> duration >= 0L } ?: it.result.sourceDurationMs?.takeIf { duration -> duration >= 0L } }
        // A dash appears only when the month has records but none has a usable duration; an empty
        // month still goes through recordingTime with a total of 0.
        if (records.isNotEmpty() && durations.isEmpty()) {
            "—"
        } else {
            // Saturating sum so huge durations cannot overflow
            val monthDurationMs = durations
                .fold(0L) { total, duration -> total + minOf(duration, Long.MAX_VALUE - total) }
            // Worked example: with total at Long.MAX_VALUE - 5 and a 10 ms duration, the fold adds
            // only 5, so the sum stays at Long.MAX_VALUE.
            recordingTime(monthDurationMs)
        }
    }
    // ALL is excluded because it would repeat the total. Types with zero matches are dropped, and
    // the rest are sorted by count, highest first; the sort is stable, so tied types keep their
    // entries order.
    val typeStatistics = remember(records) {
        HistoryFilter.entries
            .filter { it != HistoryFilter.ALL }
            .map { filter -> filter to records.count { filter.accepts(it) } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
    }
    // The order of these pairs is the order in which HeatmapMetrics receives them, each a label
    // resource with already formatted text.
    val metrics = listOf(
        R.string.history_heatmap_total_notes to countFormatter.format(records.size),
        R.string.history_heatmap_active_days to countFormatter.format(activeDays),
        R.string.history_heatmap_busiest_day to countFormatter.format(busiestDayCount),
        R.string.history_heatmap_total_duration to monthDuration
    )
    Surface(modifier = Modifier.fillMaxWidth(), shape = recorderShapes.large, color = recorderSurface) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                stringResource(R.string.history_heatmap_statistics),
                modifier = Modifier.semantics(mergeDescendants = false) {},
                color = recorderInk,
                style = MaterialTheme.typography.titleMedium
            )
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                HeatmapMetrics(metrics = metrics)
            }
            // Transcription usage depends only on month and zone, so it shows even when the month
            // has no records.
            MonthlyAudioTranscriptionUsage(month = month, zone = zone)
            // The divider and breakdown appear only when at least one type has records.
            if (typeStatistics.isNotEmpty()) {
                HorizontalDivider(color = recorderOutline)
                Text(
                    stringResource(R.string.history_heatmap_type_breakdown),
                    modifier = Modifier.semantics(mergeDescendants = false) {},
                    color = recorderInk,
                    style = MaterialTheme.typography.titleSmall
                )
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Passing records.size as the total makes every bar a share of all the month's
                    // records.
                    typeStatistics.forEach { (filter, count) ->
                        HeatmapTypeStatistic(filter = filter, count = count, total = records.size)
                    }
                }
            }
        }
    }
}

@Composable
private fun HeatmapTypeStatistic(filter: HistoryFilter, count: Int, total: Int) {
    // Merging descendants lets accessibility services read the label, count and bar as one item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(filter.labelRes),
                modifier = Modifier.weight(1f),
                color = recorderInk,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                stringResource(R.string.chapters_count, count),
                modifier = Modifier.weight(1f),
                color = recorderMuted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End
            )
        }
        // The track spans the full width and the inner box fills count/total of it, so 3 of 12
        // records fills 0.25. Callers pass only counts above zero with total at least count, so
        // the division never sees zero.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
                .background(recorderSoftOrange)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(count.toFloat() / total)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(recorderAccent)
            )
        }
    }
}

/**
 * The month's figures as label and value cells: four in a row when the card is wide enough,
 * otherwise two rows of two.
 */
@Composable
private fun BoxWithConstraintsScope.HeatmapMetrics(metrics: List<Pair<Int, String>>) {
    val columns = if (maxWidth >= 480.dp) 4 else 2
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        metrics.chunked(columns).forEach { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                line.forEach { (label, value) ->
                    Column(
                        modifier = Modifier.weight(1f).semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(stringResource(label), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                        Text(value, color = recorderInk, style = MaterialTheme.typography.titleMedium)
                    }
                }
                repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
