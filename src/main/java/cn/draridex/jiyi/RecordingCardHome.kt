/*
 * Builds the recording home screen for a hardware card and the small pieces it uses: a connection
 * pill and an input-source chip. RecordingCardHome reads the card UI state together with preview,
 * preview-source and live-caption flows. It also reads a locally ticking clock, and folds these
 * into a recording snapshot via cardRecordingSnapshot. That snapshot, plus slot composables built
 * here (source chip, preview row, sync/open-path detail, reconnect notice), is handed to
 * RecordingContent. User actions go back out through the model's CardAction commands or
 * CardRecordingPreview action strings.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Conditions are checked in priority order: connecting or connected always gives the manage label,
 * even with no saved devices. Otherwise a past connection or any saved device gives connect. Only
 * a card never connected and with an empty saved list falls through to add.
 */
fun cardConnectionAction(state: CardUiState): Int = when {
    state.connecting || state.connected -> R.string.card_home_manage_action
    state.hasConnectedBefore || state.savedDevices.isNotEmpty() -> R.string.card_home_connect_action
    else -> R.string.card_home_add_action
}

@Composable
fun RecordingCardConnectionPill(
    state: CardUiState,
    onClick: () -> Unit
) {
    // Colors follow connectionReady while the label follows the connecting, connected and
    // saved-device flags. The two are derived separately, so the label text and the green or muted
    // styling do not come from the same field.
    val connectionReady = state.connectionReady
    Surface(
        onClick = onClick,
        modifier = Modifier.widthIn(max = 184.dp),
        shape = RoundedCornerShape(50),
        color = if (connectionReady) {
            RecorderSoftGreen
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
        contentColor = if (connectionReady) RecorderDarkGreen else RecorderMuted
    ) {
        Text(
            text = stringResource(cardConnectionAction(state)),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun RecordingInputSourceChip(
    label: String,
    secondaryLabel: String? = null,
    secondaryError: Boolean = false,
    canSwitch: Boolean = false,
    onSwitch: (() -> Unit)? = null
) {
    // Both conditions are needed, so canSwitch = true with a null callback still renders the
    // static, dimmed chip without the switch label.
    val clickable = canSwitch && onSwitch != null
    // The row is built once and placed in either surface, so both variants have identical layout
    // and differ only in click handling and background alpha.
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_console_wave),
                contentDescription = null,
                tint = RecorderAccent,
                modifier = Modifier.size(18.dp)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = label,
                    color = RecorderInk,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A null, empty or whitespace-only label hides the second line entirely;
                // secondaryError only changes its color and has no effect when the line is hidden.
                if (!secondaryLabel.isNullOrBlank()) {
                    Text(
                        text = secondaryLabel,
                        color = if (secondaryError) {
                            MaterialTheme.colorScheme.error
                        } else {
                            RecorderMuted
                        },
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The switch label appears only in the clickable variant, so a chip that cannot be
            // tapped never shows the action text.
            if (clickable) {
                Text(
                    text = stringResource(R.string.card_source_switch_action),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
    if (clickable) {
        // The non-null assertion on onSwitch cannot throw here because clickable already required
        // onSwitch != null.
        Surface(
            onClick = onSwitch!!,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = RecorderSurface
        ) {
            content()
        }
    } else {
        // No onClick is given, so this surface is not interactive; the 0.75 alpha background marks
        // it as inactive.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = RecorderSurface.copy(alpha = 0.75f)
        ) {
            content()
        }
    }
}

@Composable
fun RecordingCardHome(
    state: CardUiState,
    model: RecordingCardModel,
    onOpenCard: () -> Unit,
    onQuotaUpgrade: (() -> Unit)? = null,
    onSwitchSource: (() -> Unit)? = null,
    onOpenRecordPath: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // The live phone preview of the card's audio runs while this home is shown and resumed.
    CardRecordingPreviewEffects(model)
    // Login is read from AccountSession on each composition; a null session means logged out and
    // suppresses the preview-options request below.
    val loggedIn = AccountSession.read(context) != null
    val recordingPreview by CardRecordingPreview.state.collectAsState()
    val previewSource by CardRecordingPreview.source.collectAsState()
    val liveCaptionState by LiveCaptionState.state.collectAsState()
    // remember keeps the same state holder across recompositions; the first value is the
    // elapsed-realtime clock at first composition.
    val nowMs = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Refresh the clock while the card reports a running timer.
    LaunchedEffect(state.cardTickAt, state.connected) {
        // The loop tests the captured key values, so it either never starts or runs until a key
        // change cancels and restarts the effect. Each write every 100 ms recomposes, advancing
        // the snapshot's timer about ten times a second. With cardTickAt 0 or no connection, the
        // clock stays frozen.
        while (state.cardTickAt > 0L && state.connected) {
            nowMs.longValue = SystemClock.elapsedRealtime()
            delay(100L)
        }
    }
    // The displayed recording state is derived here from card state, phone preview and the clock,
    // and later checks use cardState.isRecording rather than the raw card fields.
    val cardState = cardRecordingSnapshot(state, recordingPreview, nowMs.longValue)
    // Captions are passed through only when owned by this account's scoped live-captions name and
    // while recording; otherwise an empty snapshot hides captions belonging to another account or
    // left over after stopping.
    val captions = if (
        liveCaptionState.owner == AccountSession.scopedName(context, "live-captions") && cardState.isRecording
    ) {
        liveCaptionState
    } else {
        LiveCaptionSnapshot()
    }
    val targetLanguage = AppLanguage.resultLanguage(context)
    // The effect reruns when recording starts or stops or the result language changes, but only
    // sends the options request when logged in and recording.
    LaunchedEffect(cardState.isRecording, targetLanguage) {
        if (loggedIn && cardState.isRecording) {
            CardRecordingPreview.action(context, "card-preview-options")
        }
    }
    // The permission-wrapped reconnect routes its request and errors to the model and is used only
    // by the reconnect notice.
    val reconnect = rememberCardPermission(
        onReady = model::reconnect,
        onError = model::error
    )
    // A missing or blank device name falls back to the generic card title.
    val cardTitle = state.device?.name
        ?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.card_title)
    // Battery values outside 0..100 are treated as unknown, so -1 gives null and no percentage is
    // shown. The low threshold is inclusive: 15 is low, 16 is not.
    val remoteBattery = state.info?.battery?.takeIf { it in 0..100 }
    val remoteLowBattery = remoteBattery?.let { it <= 15 } == true
    val sourceName = when (previewSource) {
        CardPreviewSource.CARD -> stringResource(R.string.card_preview_source_card)
        CardPreviewSource.PHONE -> stringResource(R.string.card_preview_source_phone)
        CardPreviewSource.WAITING -> stringResource(R.string.card_preview_source_waiting)
    }
    // For example, battery 42 while recording and connected joins to "<battery label> 42% ·
    // <source>". With no battery and not recording the result is empty, so sourceTrailing is null
    // and the chip hides its second line.
    val sourceSummary = listOfNotNull(
        remoteBattery?.let {
            "${stringResource(R.string.card_summary_battery)} $it%"
        },
        sourceName.takeIf { cardState.isRecording && state.connected }
    ).joinToString(" · ")
    val sourceTrailing = sourceSummary.takeIf { it.isNotBlank() }
    // Lost means the snapshot still shows recording while the card link is down.
    val cardLost = !state.connected && cardState.isRecording
    // Sync or transfer activity blocks card actions only while not recording; a recording in
    // progress is never shown as blocked.
    val cardActionsBlocked = !cardState.isRecording && (state.sync.inProgress || state.transfer != null)
    // Starting requires command ability and a reported recording value of exactly 0; null info
    // gives false.
    val cardCanStartRecording = state.canCommand && state.info?.recording == 0
    // While recording no status is shown; otherwise sync status takes priority over the busy
    // message. For example, idle with no sync and info.recording = 1 shows the busy text.
    val cardStatusText = if (cardState.isRecording) {
        null
    } else {
        when {
            cardActionsBlocked -> cardSyncStatus(context, state.sync)
            !cardCanStartRecording -> stringResource(R.string.audio_capture_busy)
            else -> null
        }
    }
    // Any status text, including sync progress, is flagged as an error to RecordingContent.
    val cardStatusDetail = cardStatusText != null
    // Switching the source is offered only when not recording, the connection is ready and a
    // callback exists.
    val sourceCard: @Composable () -> Unit = {
            RecordingInputSourceChip(
                label = stringResource(R.string.card_source_current_card, cardTitle),
                secondaryLabel = sourceTrailing,
                secondaryError = remoteLowBattery,
                canSwitch = !cardState.isRecording && state.connectionReady && onSwitchSource != null,
                onSwitch = onSwitchSource
            )
        }
    val preview: @Composable () -> Unit = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Unlike sourceSummary, this line always includes the source name and shows the
                // bare percentage without the battery label.
                val detail = listOfNotNull(
                    cardTitle,
                    remoteBattery?.let { "$it%" },
                    sourceName
                ).joinToString(" · ")
                Text(
                    text = detail,
                    modifier = Modifier.weight(1f),
                    color = if (remoteLowBattery) {
                        MaterialTheme.colorScheme.error
                    } else {
                        RecorderMuted
                    },
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Lost takes priority over paused, so a disconnected paused recording shows the
                // lost badge.
                val badgeText = when {
                    cardLost -> stringResource(R.string.card_home_lost)
                    else -> stringResource(
                        if (cardState.paused) R.string.recording_paused else R.string.status_recording
                    )
                }
                Text(
                    text = "● $badgeText",
                    color = if (cardState.paused && !cardLost) {
                        RecorderMuted
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    val detail: @Composable () -> Unit = {
            when {
                // Sync content wins over the open-path button; if neither condition holds, nothing
                // is drawn below the controls.
                cardActionsBlocked -> Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = RecorderSurface
                ) {
                    RecordingCardHomeSyncContent(
                        context = context,
                        state = state,
                        onOpenCard = onOpenCard
                    )
                }
                // The button appears only when idle, a saved path exists and a handler was given.
                !cardState.isRecording &&
                    state.sync.lastSavedPath.isNotBlank() &&
                onOpenRecordPath != null -> RecorderOutlinedButton(
                    onClick = {
                        RecordingCardHomeOpenRecordPath(
                            state = state,
                            model = model,
                            onOpenRecordPath = onOpenRecordPath
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    RecordingCardHomeButtonContent()
                }
            }
        }
    val notice: @Composable () -> Unit = {
            when {
                // Reconnect content takes priority over the mark hint, and the hint only applies
                // while connected with an unknown card timer.
                cardLost -> Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = RecorderSurface
                ) {
                    RecordingCardHomeReconnectContent(
                        onOpenCard = onOpenCard,
                        state = state,
                        reconnect = reconnect
                    )
                }
                cardState.isRecording && state.connected && !state.cardTimerKnown -> Text(
                    text = stringResource(R.string.card_mark_unavailable_hint),
                    modifier = Modifier.fillMaxWidth(),
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        }
    // Pause toggles on the reported state: info.recording == 2 sends RESUME, any other value
    // (including null info) sends PAUSE. Pause and stop stay disabled until the card timer is
    // known, while marking needs only command ability.
    RecordingContent(
        state = cardState,
        captions = captions,
        onStart = { model.action(CardAction.START) },
        onMark = model::markRecording,
        onPause = {
            model.action(
                if (state.info?.recording == 2) CardAction.RESUME else CardAction.PAUSE
            )
        },
        onStop = { model.action(CardAction.STOP) },
        onToggleCaptions = { CardRecordingPreview.action(context, "card-preview-captions") },
        onToggleTranslation = { CardRecordingPreview.action(context, "card-preview-translation") },
        onTranslateLanguage = { CardRecordingPreview.action(context, "card-preview-options") },
        headerAction = { RecordingCardConnectionPill(state, onOpenCard) },
        onRename = model::renameRecording,
        canStart = cardCanStartRecording,
        canMark = state.canCommand,
        canPause = state.cardTimerKnown,
        canStop = state.cardTimerKnown,
        statusText = if (cardLost) stringResource(R.string.card_home_lost) else null,
        statusDetail = cardStatusText,
        statusIsError = cardStatusDetail,
        onUpgradeLimit = onQuotaUpgrade,
        loggedIn = loggedIn,
        sourceContent = sourceCard,
        precedingContent = preview,
        compactBelowControls = detail,
        followingContent = notice
    )
}

// While a sync or transfer holds the card, shows its progress and a way into the card screen.
@Composable
private fun RecordingCardHomeSyncContent(context: Context, state: CardUiState, onOpenCard: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            cardSyncStatus(context, state.sync),
            Modifier.weight(1f),
            color = RecorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
        RecorderTextButton(onClick = onOpenCard) { Text(stringResource(R.string.card_open)) }
    }
}

// Opens the newest synced recording and clears the path, so the button goes away.
private fun RecordingCardHomeOpenRecordPath(
    state: CardUiState,
    model: RecordingCardModel,
    onOpenRecordPath: (String) -> Unit
) {
    val path = state.sync.lastSavedPath
    model.consumeLastSyncedPath()
    onOpenRecordPath(path)
}

@Composable
private fun RecordingCardHomeButtonContent() {
    Text(stringResource(R.string.card_home_open_synced))
}

// Shown while the card still records but its link is down: reconnect here or open the card.
@Composable
private fun RecordingCardHomeReconnectContent(onOpenCard: () -> Unit, state: CardUiState, reconnect: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.card_home_lost), color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RecorderButton(onClick = reconnect, enabled = !state.connecting) {
                Text(stringResource(if (state.connecting) R.string.card_connecting else R.string.card_reconnect))
            }
            RecorderTextButton(onClick = onOpenCard) { Text(stringResource(R.string.card_open)) }
        }
    }
}
