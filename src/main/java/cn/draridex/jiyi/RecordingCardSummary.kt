/*
 * Renders a recording card's status under a settings row and stores card summaries as JSON in
 * SharedPreferences. RecordingCardSummaryEntry collects the model's state, polls the model while
 * the card is connected, and then draws battery, free space and an estimated recording time from
 * the cached summary. saveCardSummary writes each summary twice: under a per-address key and under
 * a shared key that always holds the latest save. readCardSummary reads from those same keys, so
 * the key names and JSON field names must stay in step between the two functions.
 */
package cn.draridex.jiyi

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Always draws the settings row. The detail panel below it appears only while connected, and the
 * time estimate appears only when the cached summary matches the current device and holds sane
 * storage numbers.
 */
@Composable
internal fun RecordingCardSummaryEntry(
    model: RecordingCardModel,
    onClick: () -> Unit
) {
    val state by model.state.collectAsState()
    val summary = state.summary
    // Keyed on the summary address, so a different card starts again in the hours view.
    // rememberSaveable keeps the choice across configuration changes.
    val showDays = rememberSaveable(summary?.address) {
        mutableStateOf(false)
    }

    // Refresh the card status periodically while connected.
    LaunchedEffect(state.connected) {
        // Reading the delegated state inside the coroutine gets the current value on each pass.
        // The first poll runs at once, then every 15 seconds. A change in connected restarts the
        // effect, which cancels the running loop.
        while (state.connected) {
            model.poll()
            delay(15_000)
        }
    }

    val action = cardConnectionAction(state)
    // When the action is the add action, the subtitle is empty. Otherwise it shows the device
    // name, or the cached name as a fallback, joined to the status, e.g. "Name · Connected". If
    // both names are null, only the status is shown.
    val subtitle = if (action == R.string.card_home_add_action) {
        ""
    } else {
        listOfNotNull(
            state.device?.name ?: summary?.name,
            stringResource(
                when {
                    state.connecting -> R.string.card_connecting
                    state.connected -> R.string.card_connected
                    else -> R.string.card_not_connected
                }
            )
        ).joinToString(" · ")
    }
    val title = stringResource(action)
    RecorderSettingsRow(
        icon = R.drawable.ic_console_bluetooth,
        title = title,
        subtitle = subtitle,
        onClick = onClick
    )

    // The return leaves the composable early, so a disconnected card shows only the row.
    if (!state.connected) return
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        stringResource(R.string.card_summary_battery),
                        color = recorderMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    DeviceBatteryLevel(summary?.battery)
                }
                // A free figure is shown only when totalMb is positive and freeMb is not negative;
                // otherwise a dash is shown. Unlike the time estimate, this does not check that
                // free is at most total.
                val freeMb = summary?.takeIf {
                    it.totalMb > 0 && it.freeMb >= 0
                }?.freeMb
                val capacity = freeMb?.let { cardCapacityText(it) }
                SummaryMetric(
                    stringResource(R.string.card_summary_free),
                    capacity ?: "—",
                    Modifier.weight(1f)
                )
            }
            // A missing summary shows the empty hint. The charging note also needs device info to
            // be present.
            if (summary == null) {
                Text(
                    stringResource(R.string.card_summary_empty),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            } else if (state.connected && state.info != null && summary.charging) {
                Text(
                    stringResource(R.string.card_summary_charging),
                    color = recorderDarkGreen,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The estimate is computed only when device info exists, the summary's address equals the
        // connected device's address, and freeMb lies within 0..totalMb. This keeps a stale
        // summary from another card out of the figure.
        val minutes = summary
            ?.takeIf {
                state.info != null &&
                    it.address == state.device?.address &&
                    it.totalMb > 0 &&
                    it.freeMb >= 0 &&
                    it.freeMb <= it.totalMb
            }
            ?.let(::estimatedCardMinutes)
        if (minutes != null) {
            val toggleLabel = stringResource(
                if (showDays.value) R.string.card_summary_show_hours
                else R.string.card_summary_show_days
            )
            // The whole block is one button with at least 48 dp of height. Each tap flips between
            // the days and hours views, and the click label names the view that the tap will show.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(
                        onClickLabel = toggleLabel,
                        role = Role.Button
                    ) { showDays.value = !showDays.value }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        stringResource(R.string.card_summary_time),
                        Modifier.weight(1f),
                        color = recorderMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        stringResource(R.string.card_summary_tap_to_toggle),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    if (showDays.value) {
                        // Days view: for 1,500 minutes, 1500 / 1440 gives 1 day and 1500 / 60 % 24
                        // gives 1 hour. The hours view shows 25 h and 0 min for the same value.
                        stringResource(
                            R.string.card_summary_days,
                            minutes / 1_440,
                            minutes / 60 % 24
                        )
                    } else {
                        stringResource(
                            R.string.card_summary_hours,
                            minutes / 60,
                            minutes % 60
                        )
                    },
                    color = recorderInk,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}

/**
 * A muted label above a larger semibold value, sized by the caller's modifier so the two metrics
 * share the row width.
 */
@Composable
private fun SummaryMetric(label: String, value: String, modifier: Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            label,
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            value,
            color = recorderInk,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * With an address, reads that card's key and falls back to the shared key if it is missing. The
 * address check then rejects a fallback that belongs to another card. Without an address, reads
 * the shared key. A missing key, bad JSON or a missing required field throws, and runCatching
 * turns that into null.
 */
internal fun readCardSummary(
    prefs: SharedPreferences,
    address: String? = null
): CardSummary? = runCatching {
    val text = address
        ?.let { prefs.getString("summary:$it", null) }
        ?: prefs.getString("summary", "").orEmpty()
    val o = JSONObject(text)
    // This return is non-local: runCatching is inline, so it returns null from readCardSummary.
    if (address != null && o.getString("address") != address) return null
    // getString, getInt and similar calls throw when a field is absent. profile, model and version
    // are optional: optString yields an empty string when a field is missing.
    CardSummary(
        name = o.getString("name"),
        address = o.getString("address"),
        battery = o.getInt("battery"),
        charging = o.getBoolean("charging"),
        freeMb = o.getInt("freeMb"),
        totalMb = o.getInt("totalMb"),
        codec = o.getString("codec"),
        updatedAt = o.getLong("updatedAt"),
        profile = CardAudioProfile.read(o.optJSONObject("profile")),
        model = o.optString("model"),
        version = o.optString("version")
    )
}.getOrNull()

/**
 * Writes the same JSON under the per-address key and the shared key. apply commits in memory at
 * once and writes to disk in the background.
 */
internal fun saveCardSummary(
    prefs: SharedPreferences,
    summary: CardSummary
) {
    // Putting a null profile removes that key in org.json, so on read optJSONObject yields null.
    val value = JSONObject()
        .put("name", summary.name)
        .put("address", summary.address)
        .put("battery", summary.battery)
        .put("charging", summary.charging)
        .put("freeMb", summary.freeMb)
        .put("totalMb", summary.totalMb)
        .put("codec", summary.codec)
        .put("updatedAt", summary.updatedAt)
        .put("profile", summary.profile?.json())
        .put("model", summary.model)
        .put("version", summary.version)
    prefs.edit()
        .putString("summary:${summary.address}", value.toString())
        .putString("summary", value.toString())
        .apply()
}
