/*
 * Builds the Compose UI for syncing files from a connected device: a status card, a settings group
 * and a list of device files merged with sync records. Status text comes from cardSyncStatus,
 * which maps the sync phase to a string resource, and CardSyncPanel overrides it for a few idle
 * cases. The panel and CardRecentFiles both index the current device's sync items by name and
 * size, so a device file matches a record only when both agree. User actions go straight to
 * RecordingCardModel, and new state comes back through CardUiState on recomposition.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/**
 * The sync section of the card screen state, published by CardSyncController. active names the
 * file in progress; done and total count the current batch; received and size track the running
 * transfer; lastSavedPath holds the newest prepared file until the screen consumes it.
 */
data class CardSyncUi(
    val phase: CardSyncPhase = CardSyncPhase.IDLE,
    val automatic: Boolean = false,
    val items: List<CardSyncItem> = emptyList(),
    val active: String = "",
    val done: Int = 0,
    val total: Int = 0,
    val error: String = "",
    val hasWork: Boolean = false,
    val immediateAfterRecording: Boolean = true,
    val inProgress: Boolean = false,
    val rangeDays: Int = 1,
    val lastSavedPath: String = "",
    val progress: Int = 0,
    val received: Long = 0,
    val size: Long = 0,
)

/**
 * Returns a one-line status for the current phase. RECEIVING and ERROR return early with formatted
 * strings. Every other phase picks a resource id, and the final getString resolves it.
 */
fun cardSyncStatus(context: Context, sync: CardSyncUi): String {
    val id = when (sync.phase) {
        CardSyncPhase.SCANNING -> R.string.card_sync_scan
        // Shows the 1-based number of the file in progress. With done 2 and total 5 it formats 3
        // and 5. coerceAtLeast keeps the total at 1 or more, so done 0 with total 0 reads as 1 and
        // 1.
        CardSyncPhase.RECEIVING -> return context.getString(
            R.string.card_sync_work,
            sync.done + 1,
            sync.total.coerceAtLeast(1)
        )
        CardSyncPhase.PREPARING -> R.string.card_sync_preparing
        CardSyncPhase.WAITING_CONNECTION -> R.string.card_sync_wait_connection
        CardSyncPhase.WAITING_RECORDING -> R.string.card_sync_wait_recording
        CardSyncPhase.PAUSED -> R.string.card_sync_paused
        CardSyncPhase.ERROR -> {
            // Every item not yet SAVED counts as failed. If all items are saved, or the list is
            // empty, the count is raised to 1, so the message never reports zero failures.
            val failed = sync.items.count { it.status != CardSyncStatus.SAVED }
            return context.getString(R.string.card_sync_failed, failed.coerceAtLeast(1))
        }
        // The first match wins. Pending work beats an existing item list, which beats the
        // automatic flag. With no work and no items, the label depends only on whether automatic
        // sync is on.
        CardSyncPhase.IDLE -> when {
            sync.hasWork -> R.string.card_sync_pending
            sync.items.isNotEmpty() -> R.string.card_sync_idle
            sync.automatic -> R.string.card_sync_auto_on
            else -> R.string.card_sync_auto_off
        }
    }
    return context.getString(id)
}

/**
 * Maps a range in days to its label. 0 uses the "all" filter string and 1 has its own string. Any
 * other value is formatted into the days string, so 7 gives the days string with 7.
 * CardSyncSettings builds its option labels with the same mapping.
 */
@Composable
fun cardSyncRangeLabel(days: Int): String =
    when (days) {
        0 -> stringResource(R.string.filter_all)
        1 -> stringResource(R.string.card_sync_range_one_day)
        else -> stringResource(R.string.card_sync_range_days, days)
    }

/**
 * Draws the sync card: a status line, an optional range summary, a Wi-Fi stage line, and then one
 * of two blocks. While a transfer runs it shows progress with Cancel; otherwise it shows a start
 * button. embedded removes the rounded corners and background so the card can sit inside another
 * surface.
 */
@Composable
internal fun CardSyncPanel(
    state: CardUiState,
    model: RecordingCardModel,
    reconnect: (() -> Unit)?,
    embedded: Boolean = false,
    onOpenSyncSettings: (() -> Unit)? = null,
) {
    val sync = state.sync
    val context = LocalContext.current
    // RECEIVING, PREPARING and SCANNING count as running. This one flag drives both the hidden
    // width placeholders and the choice between the progress block and the start button.
    val running = sync.phase in listOf(
        CardSyncPhase.RECEIVING,
        CardSyncPhase.PREPARING,
        CardSyncPhase.SCANNING
    )
    // Uses the connected device's address. If there is none, it falls back to the device of the
    // first sync item, so records stay visible while disconnected. If neither exists, the address
    // is null and only items whose device is null match.
    val address = state.device?.address ?: sync.items.firstOrNull()?.device
    // Keys items by their name and size pair. If two items share both, associateBy keeps the last
    // one.
    val map = remember(sync.items, address) {
        sync.items
            .filter { it.device == address }
            .associateBy { it.name to it.size }
    }
    // Recomputed only when the files, the map or the range change. The current time is read at
    // that moment, so the count does not move on by itself while those inputs stay the same.
    val outsideRange = remember(state.files, map, sync.rangeDays) {
        cardSyncOutsideRangePending(
            state.files,
            map,
            sync.rangeDays,
            System.currentTimeMillis(),
        )
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(if (embedded) 0.dp else 16.dp),
        color = if (embedded) Color.Transparent else RecorderSurface,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Three idle overrides are checked in order. First, pending files outside the range.
            // Second, a connected device whose loaded file list and item list are both empty.
            // Third, a disconnected state with no items. Anything else falls back to
            // cardSyncStatus.
            val status = when {
                sync.phase == CardSyncPhase.IDLE &&
                    !sync.hasWork &&
                    outsideRange > 0 -> {
                    stringResource(R.string.card_sync_outside_range, outsideRange)
                }
                sync.phase == CardSyncPhase.IDLE &&
                    state.connected &&
                    state.filesLoaded &&
                    state.files.isEmpty() &&
                    sync.items.isEmpty() -> {
                    stringResource(R.string.card_all_files_empty)
                }
                sync.phase == CardSyncPhase.IDLE &&
                    !state.connected &&
                    sync.items.isEmpty() -> {
                    stringResource(R.string.card_files_empty)
                }
                else -> cardSyncStatus(context, sync)
            }
            // Invisible placeholders keep the box as wide as the longest running status.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (running) {
                    // The scan and preparing strings are drawn at zero alpha with empty semantics.
                    // They take up layout space but are not seen or announced.
                    listOf(R.string.card_sync_scan, R.string.card_sync_preparing).forEach { res ->
                        Text(
                            text = stringResource(res),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.then(
                                Modifier
                                    .alpha(0f)
                                    .clearAndSetSemantics {}
                            ),
                        )
                    }
                }
                if (running) {
                    // Uses the same arguments as cardSyncStatus, so its hidden width matches the
                    // visible RECEIVING text.
                    Text(
                        text = stringResource(
                            R.string.card_sync_work,
                            sync.done + 1,
                            sync.total.coerceAtLeast(1)
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.then(
                            Modifier
                                .alpha(0f)
                                .clearAndSetSemantics {}
                        ),
                    )
                }
                // Drawn last in the Box, so it paints over the invisible placeholders at the top
                // start corner.
                Text(
                    text = status,
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The range summary and the settings link appear only when the caller supplies a
            // settings callback.
            if (onOpenSyncSettings != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = stringResource(
                            R.string.card_sync_range_summary,
                            cardSyncRangeLabel(sync.rangeDays)
                        ),
                        modifier = Modifier.weight(1f),
                        color = RecorderMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    RecorderTextButton(
                        onClick = onOpenSyncSettings,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    ) { Text(stringResource(R.string.card_sync_settings)) }
                }
            }
            // The Wi-Fi stage line is shown only for non-blank text.
            if (state.wifiStage.isNotBlank()) {
                Text(
                    state.wifiStage,
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (running) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A determinate bar is shown only while receiving with a known size. The ratio
                    // is clamped to 0..1, so 600 received of 400 bytes still draws a full bar, not
                    // an overflowing one. Other running phases get an indeterminate bar.
                    if (sync.phase == CardSyncPhase.RECEIVING && sync.size > 0) {
                        LinearProgressIndicator(
                            progress = { (sync.received.toFloat() / sync.size.toFloat()).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
                // Shows received and total sizes only when the total is known. Otherwise the Text
                // is still laid out, but with an empty string.
                Text(
                    text = if (sync.size > 0) {
                        "${fileSizeText(sync.received)} / ${fileSizeText(sync.size)}"
                    } else {
                        ""
                    },
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
                // Cancel replaces the start button for as long as a running phase lasts, and it
                // goes to model.cancelSync.
                RecorderOutlinedButton(
                    onClick = { model.pauseSync() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            } else if (state.connected || reconnect != null) {
                // When connected, the button syncs now (CardSyncPanelSyncNow). Otherwise it uses the
                // caller's reconnect, which the branch condition guarantees is non-null, so
                // checkNotNull never throws here. The button is disabled during OTA, while
                // connecting or capturing, and while info reports recording as 1 or 2. A null info
                // yields null, which is not in the list, so it does not disable the button.
                RecorderButton(
                    onClick = if (state.connected) {
                        CardSyncPanelSyncNow(model)
                    } else {
                        checkNotNull(reconnect)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = !state.ota.active &&
                        !state.connecting &&
                        !state.capturing &&
                        state.info?.recording !in listOf(1, 2),
                ) {
                    // The pending label appears only when connected with work. A disconnected
                    // device always shows the idle label.
                    Text(
                        stringResource(
                            if (state.connected && sync.hasWork) R.string.card_sync_pending else R.string.card_sync_idle
                        )
                    )
                }
            }
            // Details sends model.error the same failure text that the status line shows for
            // ERROR.
            if (sync.phase == CardSyncPhase.ERROR) {
                RecorderTextButton(
                    onClick = { model.error(cardSyncStatus(context, sync)) },
                    contentPadding = PaddingValues(0.dp)
                ) { Text(stringResource(R.string.card_sync_details)) }
            }
        }
    }
}

/**
 * Settings group with the immediate-sync toggle, the range picker and, when showAutomatic is true,
 * the automatic-sync toggle. A note under the group is shown only while immediate sync after
 * recording is off.
 */
@Composable
internal fun CardSyncSettings(
    state: CardUiState,
    model: RecordingCardModel,
    showAutomatic: Boolean = true,
) {
    RecorderSettingsGroup(title = stringResource(R.string.card_sync_settings)) {
        CardImmediateSyncSetting(state, model)
        RecorderSettingsDivider()
        val options = cardSyncRangeOptions
        // Labels are built in the same order as cardSyncRangeOptions, so an index chosen in
        // CardChoice maps back to its day count through the same list.
        val labels = options.map { days ->
            when (days) {
                0 -> stringResource(R.string.filter_all)
                1 -> stringResource(R.string.card_sync_range_one_day)
                else -> stringResource(R.string.card_sync_range_days, days)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            CardChoice(
                title = stringResource(R.string.card_sync_range),
                value = labels[options.indexOf(state.sync.rangeDays)],
                options = labels,
                onSelect = { index ->
                    model.setSyncRange(cardSyncRangeOptions[index])
                },
            )
        }
        if (showAutomatic) {
            RecorderSettingsDivider()
            // The whole row is toggleable with the Switch role and passes the new value to
            // model.setAutomaticSync. The Switch inside only mirrors the state.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = state.sync.automatic,
                        role = Role.Switch,
                        onValueChange = { model.setAutomaticSync(it) },
                    )
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        stringResource(R.string.card_sync_auto),
                        color = RecorderInk,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        stringResource(R.string.card_sync_auto_hint),
                        color = RecorderMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // A null onCheckedChange leaves input to the row's toggleable. A tap flips the
                // setting once, and accessibility sees a single switch.
                Switch(
                    checked = state.sync.automatic,
                    onCheckedChange = null
                )
            }
        }
    }
    // Drawn after the settings group rather than inside it.
    if (!state.sync.immediateAfterRecording) {
        Text(
            text = stringResource(R.string.card_sync_local_only),
            color = RecorderMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A full-width toggle for syncing right after recording. The row is toggleable and passes the new
 * value to model.setImmediateSync. The Switch has no handler and only reflects
 * state.sync.immediateAfterRecording.
 */
@Composable
fun CardImmediateSyncSetting(
    state: CardUiState,
    model: RecordingCardModel,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = state.sync.immediateAfterRecording,
                role = Role.Switch,
                onValueChange = model::setImmediateSync,
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(R.string.card_sync_immediate),
                color = RecorderInk,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = stringResource(R.string.card_sync_immediate_hint),
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = state.sync.immediateAfterRecording,
            onCheckedChange = null,
        )
    }
}

/**
 * Builds a recording title outside composition. It uses the first configured locale and today's
 * date in the system default zone. CardRecentFiles builds the same kind of title from a remembered
 * CardRecordingDates.
 */
fun cardRecordingTitle(
    context: Context,
    name: String,
): String {
    val zone = ZoneId.systemDefault()
    val locale = context.resources.configuration.locales[0]
    return CardRecordingDates(context, locale, zone).title(name, LocalDate.now(zone))
}

/**
 * Lists device files merged with sync records. Each row expands to offer playback, a Wi-Fi retry
 * or details. When all is true, it uses a full LazyColumn with an optional header; otherwise it
 * shows a plain list of the first five entries. The playback and details dialogs open whenever the
 * preview or details state is non-null.
 */
@Composable
fun CardRecentFiles(
    state: CardUiState,
    model: RecordingCardModel,
    all: Boolean,
    confirm: (String, () -> Unit) -> Unit,
    onOpenRecordPath: ((String) -> Unit)? = null,
    header: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val zone = ZoneId.systemDefault()
    // Rebuilt only when the context, locale or zone changes, not on every recomposition.
    val dates = remember(context, locale, zone) { CardRecordingDates(context, locale, zone) }
    val address = state.device?.address ?: state.sync.items.firstOrNull()?.device
    val map = remember(state.sync.items, address) {
        state.sync.items
            .filter { it.device == address }
            .associateBy { it.name to it.size }
    }
    // Records are converted to entries and appended after the device files. distinctBy keeps the
    // first of each name and byte pair, so a device file wins over its record, while records for
    // files no longer on the device still appear. The result is sorted by name in descending
    // string order, so "b" comes before "a".
    val list = remember(state.files, map) {
        (state.files + map.values.map { it.entry() })
            .distinctBy { it.name to it.bytes }
            .sortedWith { first, second -> compareValues(second.name, first.name) }
    }
    // preview drives the playback dialog, details drives the record dialog, and pendingWifiEntry
    // holds the row waiting on the permission request.
    var preview by remember { mutableStateOf<File?>(null) }
    var details by remember { mutableStateOf<CardSyncItem?>(null) }
    var pendingWifiEntry by remember { mutableStateOf<CardFile?>(null) }
    // When permission is granted, the pending entry goes to model.syncFileWifi and is then
    // cleared. On denial, it is cleared and the message goes to model.error.
    val requestWifiSync = rememberCardPermission(
        {
            pendingWifiEntry?.let(model::syncFileWifi)
            pendingWifiEntry = null
        },
        { message ->
            pendingWifiEntry = null
            model.error(message)
        },
        true,
    )
    preview?.let { file ->
        val item = state.sync.items.firstOrNull { it.playable == file.name }
        val name = item?.name ?: file.name
        val title = dates.title(name, LocalDate.now(zone))
        CardPlaybackDialog(
            file,
            title,
            onOpenRecordPath?.let { open ->
                {
                    preview = null
                    open(file.path)
                }
            },
            { preview = null },
        )
    }
    details?.let { item ->
        val needsDecode = item.status == CardSyncStatus.SAVED &&
            model.synchronizer.store.playable(item) == null
        RecorderAlertDialog(
            onDismissRequest = { details = null },
            confirmButton = {
                RecorderTextButton(onClick = { details = null }) {
                    Text(stringResource(R.string.close))
                }
            },
            title = { Text(stringResource(R.string.card_sync_details)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(item.name)
                    Text(fileSizeText(item.size))
                    Text(
                        stringResource(
                            if (item.status == CardSyncStatus.SAVED) {
                                R.string.card_sync_saved
                            } else {
                                R.string.card_sync_pending
                            }
                        )
                    )
                    // The error body and its hint appear only for non-blank error text.
                    if (item.error.isNotBlank()) {
                        DiagnosticErrorBody(
                            message = item.error,
                            summary = stringResource(R.string.card_sync_not_playable),
                        )
                    }
                    if (needsDecode) {
                        RecorderOutlinedButton(
                            onClick = {
                                model.syncFileWifi(item.entry())
                                details = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(stringResource(R.string.card_sync_wifi_retry))
                        }
                    }
                }
            },
            confirmRole = RecorderActionRole.NEUTRAL,
        )
    }
    // Looks the entry up by name and byte count. A device file with no matching record shows no
    // status line and no details button. file is non-null only when the store returns a playable
    // file for that record.
    val row: @Composable (CardFile) -> Unit = { entry ->
        val item = map[entry.name to entry.bytes]
        val file = item?.let(model.synchronizer.store::playable)
        val date = LocalDate.now(zone)
        val title = remember(dates, entry.name, date) { dates.title(entry.name, date) }
        val size = fileSizeText(entry.bytes)
        var expanded by remember(entry.name) { mutableStateOf(false) }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = RecorderSurface,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(16.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(size, style = MaterialTheme.typography.bodySmall)
                if (item != null) {
                    Text(
                        if (item.status == CardSyncStatus.SAVED) {
                            stringResource(R.string.card_sync_saved)
                        } else {
                            stringResource(R.string.card_sync_pending)
                        }
                    )
                }
                if (expanded) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Play takes priority when a playable file exists. Otherwise a Wi-Fi retry
                        // is offered, but only while connected.
                        if (file != null) {
                            RecorderTextButton(onClick = { preview = file }) {
                                Text(stringResource(R.string.card_play))
                            }
                        } else if (state.connected) {
                            // Stores the entry before requesting permission, so the grant callback
                            // finds it and hands it to the model.
                            RecorderTextButton(
                                onClick = {
                                    pendingWifiEntry = entry
                                    requestWifiSync()
                                }
                            ) {
                                Text(stringResource(R.string.card_sync_wifi_retry))
                            }
                        }
                        if (item != null) {
                            RecorderTextButton(onClick = { details = item }) {
                                Text(stringResource(R.string.card_sync_details))
                            }
                        }
                    }
                }
            }
        }
    }
    // Shows the heading and an empty-state message. The message tells a loaded but empty listing
    // on a connected device apart from having nothing to show.
    val panel = @Composable {
        Text(
            text = stringResource(
                if (all) R.string.card_device_files else R.string.card_sync_recent
            ),
            color = RecorderInk,
            style = MaterialTheme.typography.titleMedium,
        )
        if (list.isEmpty()) {
            Text(
                text = stringResource(
                    if (state.connected && state.filesLoaded) {
                        R.string.card_all_files_empty
                    } else {
                        R.string.card_files_empty
                    }
                ),
                color = RecorderMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // The full view keys rows by file name and byte count. The header and panel share one keyed
    // item, so they scroll with the list.
    if (all) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(key = "title") {
                Column {
                    header?.invoke(this)
                    panel()
                }
            }
            items(list, key = { it.name to it.bytes }, contentType = { "file" }) { file ->
                row(file)
            }
        }
    } else {
        // The compact view uses no lazy list. It shows only the first five sorted entries, below
        // the same panel.
        panel()
        list.take(5).forEach { file ->
            row(file)
        }
    }
}
