/*
 * Renders the header of the usage history list as one composable that keeps no state of its own
 * and only reads and writes the holders its caller passes in. Every filter control (kind tabs,
 * month arrows, mode tabs, day chip) resets page to 0, and all but the mode-forcing chip also
 * clear day, so the next fetch starts from the first page of the new filter. Refresh leaves the
 * filters alone, resets page and increments refresh, so anything keyed on that counter sees a new
 * value even when no filter changed. All controls except the day chip are disabled while loading
 * is true. month must hold an ISO year-month such as yyyy-MM, because the title and both arrows
 * parse it with YearMonth.parse, which throws on any other text.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Header item of the usage history list: actions, kind and mode selectors, quota summary and month navigation.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.UsageHistoryHeaderItem(
    questions: Boolean,
    timezone: String,
    day: MutableState<String>,
    mode: MutableState<String>,
    page: MutableIntState,
    refresh: MutableIntState,
    loading: MutableState<Boolean>,
    help: MutableState<Boolean>,
    kind: MutableState<String>,
    data: MutableState<JSONObject?>,
    month: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Only flips the flag; nothing in this composable reads help, so showing the help
            // content depends on whoever owns that state.
            IconButton(onClick = { help.value = !help.value }) {
                Icon(Icons.Default.Info, contentDescription = null)
            }
            // Page is reset before the counter changes, so an observer of refresh reloads from the
            // first page. The increment always yields a new value, unlike assigning a fixed
            // number.
            IconButton(
                onClick = {
                    page.intValue = 0
                    refresh.intValue++
                },
                enabled = !loading.value,
            ) {
                Icon(Icons.Default.Refresh, contentDescription = null)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The first string of each pair is the raw value stored in kind. weight(1f) gives both
            // tabs equal width, and selectableGroup with Role.Tab exposes them to accessibility
            // services as one tab set. Switching kind clears day and page so no day filter or page
            // position carries over to the other kind.
            listOf(
                "transcription" to R.string.usage_transcription,
                "questions" to R.string.usage_questions,
            ).forEach { (key, labelRes) ->
                Surface(
                    modifier = Modifier.weight(1f).selectable(
                        selected = kind.value == key,
                        enabled = !loading.value,
                        role = Role.Tab,
                        onClick = {
                            kind.value = key
                            day.value = ""
                            page.intValue = 0
                        },
                    ),
                    shape = RoundedCornerShape(14.dp),
                    color = if (kind.value == key) RecorderSoftGreen else RecorderSurface,
                ) {
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Copied into a local because a MutableState property cannot be smart-cast. The null check
        // below then lets summary be passed as non-null.
        val summary = data.value
        // A present summary wins even during loading, so an old summary stays visible while a
        // reload runs. The spinner appears only when there is no data and loading is true. With no
        // data and no load in progress, nothing is shown here.
        if (summary != null) {
            UsageQuotaSummary(summary, questions)
        } else if (loading.value) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = RecorderSurface,
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
        // LLLL is the standalone full month name. With the default locale, a yyyy-MM value becomes
        // the localized month name followed by the four-digit year.
        Text(
            text = YearMonth.parse(month.value).format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Going back has no lower bound, so any earlier month can be reached.
            RecorderTextButton(
                onClick = {
                    month.value = YearMonth.parse(month.value).minusMonths(1).toString()
                    day.value = ""
                    page.intValue = 0
                },
                enabled = !loading.value,
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            // The arrow is enabled only while the shown month is strictly before YearMonth.now(),
            // so the current month is the latest one reachable. YearMonth.now() uses the system
            // default zone, not the timezone string shown below.
            RecorderTextButton(
                onClick = {
                    month.value = YearMonth.parse(month.value).plusMonths(1).toString()
                    day.value = ""
                    page.intValue = 0
                },
                // Months after the current one have no usage yet
                enabled = !loading.value && YearMonth.parse(month.value) < YearMonth.now(),
            ) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }
        // The timezone string is only displayed here as a format argument; no date arithmetic in
        // this composable uses it.
        Text(
            text = stringResource(R.string.usage_timezone, timezone),
            color = RecorderMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Same tab pattern as the kind row, storing "day" or "event" in mode. Changing mode also
        // clears day and resets page.
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            listOf(
                "day" to R.string.usage_by_day,
                "event" to R.string.usage_by_event,
            ).forEach { (key, labelRes) ->
                Surface(
                    modifier = Modifier.weight(1f).selectable(
                        selected = mode.value == key,
                        enabled = !loading.value,
                        role = Role.Tab,
                        onClick = {
                            mode.value = key
                            day.value = ""
                            page.intValue = 0
                        },
                    ),
                    shape = RoundedCornerShape(14.dp),
                    color = if (mode.value == key) RecorderSoftGreen else RecorderSurface,
                ) {
                    Text(
                        text = stringResource(labelRes),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // This composable never sets day; it only shows a chip when day is non-empty. Pressing the
        // chip clears the day, forces mode back to "day" and resets page. Unlike the other
        // controls, the chip stays enabled while loading.
        if (day.value.isNotEmpty()) {
            RecorderTextButton(
                onClick = {
                    day.value = ""
                    mode.value = "day"
                    page.intValue = 0
                },
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
                Text(day.value)
            }
        }
    }
}
