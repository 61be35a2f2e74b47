/*
 * The RECORD tab. RecordingScreen picks the input: while the recording card is ready and neither
 * the phone nor a headset was picked, it shows RecordingCardHome; otherwise it records with the
 * phone through the view model and the recording service. A card that is known but not the input
 * is offered in a source chooser before a phone recording starts, and choosing to wait for it
 * shows the waiting panel until the card is ready. Both inputs share RecordingContent, which keeps
 * the recorder body's state (live panel expansion, mark pulse, stop confirmation, caption and
 * translation toggles, target language) and switches between the idle and the recording layout of
 * RecorderBodyContent with the RecordingContentTransition.
 */
package cn.draridex.jiyi

import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.launch

@Composable
fun RecordingScreen(
    uiState: RecordingSnapshot,
    model: RecorderViewModel,
    onStartRecording: () -> Unit,
    cardModel: RecordingCardModel,
    onCardVisible: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenTranscriptionFile: (String) -> Unit,
) {
    val context = LocalContext.current
    val cardState by cardModel.state.collectAsState()
    val preview = rememberRecordingInputPreview()
    val selectedPhone by RecordingInputSelection.phoneOverride.collectAsState()
    // Either override keeps the phone as the input; a card that is recording shows regardless.
    val phoneOverride = preview.phoneOverride || selectedPhone
    if (showCardRecorder(cardState, uiState.isRecording, phoneOverride, preview.headset != null)) {
        RecordingCardHome(
            state = cardState,
            model = cardModel,
            onOpenCard = onCardVisible,
            onQuotaUpgrade = onOpenMembership,
            onSwitchSource = { RecordingInputSelection.selectPhone(true) },
            onOpenRecordPath = onOpenTranscriptionFile,
        )
        return
    }
    val chooseSource = rememberSaveable { mutableStateOf(false) }
    val waitingForCard = rememberSaveable { mutableStateOf(false) }
    val cardReady = cardState.connectionReady
    // The wait ends once the card is ready; without a headset the card home takes over then.
    LaunchedEffect(cardReady) { if (cardReady) waitingForCard.value = false }
    // The same test the recording service makes before it starts: an automatic connection that
    // may yield does not block the phone.
    val phoneCanStart = canStartPhoneCapture(cardState) || cardModel.automaticConnectionCanYield()
    val startPhone = {
        waitingForCard.value = false
        onStartRecording()
    }
    // Reconnecting goes through the Bluetooth checks, as on the card home.
    val reconnect = rememberCardPermission(onReady = cardModel::reconnect, onError = cardModel::error)
    val requestReconnectForWait = {
        waitingForCard.value = true
        reconnect()
    }
    // A ready or saved card is offered unless the phone was picked.
    val offerCard = !phoneOverride && !waitingForCard.value && (cardReady || cardState.savedDevices.isNotEmpty())
    if (chooseSource.value) {
        RecorderAlertDialog(
            onDismissRequest = { chooseSource.value = false },
            confirmButton = {
                RecorderTextButton(onClick = RecordingStartOnReady(cardModel, cardReady, requestReconnectForWait, chooseSource)) {
                    Text(stringResource(if (cardReady) R.string.card_start_with_card else R.string.card_start_wait))
                }
            },
            title = { Text(stringResource(R.string.card_start_source_title)) },
            text = { Text(stringResource(R.string.card_start_source_message)) },
            dismissButton = {
                RecorderTextButton(onClick = ChooseSourceStartPhoneAction(startPhone, chooseSource), enabled = phoneCanStart) {
                    Text(stringResource(R.string.card_start_phone))
                }
            },
        )
    }
    val liveCaptionState by LiveCaptionState.state.collectAsState()
    // As on the card home: only this account's captions, and only while recording.
    val captions = if (
        liveCaptionState.owner == AccountSession.scopedName(context, "live-captions") && uiState.isRecording
    ) {
        liveCaptionState
    } else {
        LiveCaptionSnapshot()
    }
    // Live caption requests go to the running recording service, like its notification actions.
    val liveAction = { action: String ->
        context.startService(Intent(context, RecordingService::class.java).setAction(action))
        Unit
    }
    RecordingContent(
        state = uiState,
        captions = captions,
        onStart = if (offerCard) { { chooseSource.value = true } } else startPhone,
        onMark = model::markRecording,
        onPause = model::pauseRecording,
        onStop = model::stopRecording,
        onToggleCaptions = { liveAction(RecordingService.ACTION_ENABLE_CAPTIONS) },
        onToggleTranslation = { liveAction(RecordingService.ACTION_ENABLE_TRANSLATION) },
        onTranslateLanguage = { liveAction(RecordingService.ACTION_LIVE_OPTIONS) },
        headerAction = { RecordingCardConnectionPill(cardState, onCardVisible) },
        onRename = RenameRecordingHandler(null, context),
        canStart = phoneCanStart,
        canMark = true,
        canPause = true,
        canStop = true,
        statusText = null,
        statusDetail = stringResource(R.string.audio_capture_busy).takeIf { !uiState.isRecording && !phoneCanStart },
        statusIsError = !uiState.isRecording && !phoneCanStart,
        onUpgradeLimit = onOpenMembership,
        loggedIn = AccountSession.read(context) != null,
        sourceContent = {
            if (waitingForCard.value) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = recorderSurface
                ) {
                    RecordingScreenColumn(onCardVisible, phoneCanStart, uiState, startPhone, cardState)()
                }
            } else {
                // Switching back to the card is offered only when the phone was picked over a
                // ready card.
                RecordingInputSourceChip(
                    label = recordingInputDisplayName(
                        uiState.isRecording,
                        uiState.inputName,
                        preview.name,
                        stringResource(R.string.headset_phone),
                        stringResource(R.string.recording_input_waiting)
                    ),
                    canSwitch = !uiState.isRecording && cardReady && selectedPhone,
                    onSwitch = { RecordingInputSelection.selectPhone(false) }
                )
            }
        },
    )
}

/**
 * The recorder body both inputs share. The toggles and the stop confirmation are keyed on the
 * recording's start time, so each recording starts with the live panel hidden and no dialog open.
 * Mark, pause and stop follow canPause and canStop together; marking also needs canMark.
 */
@Composable
fun RecordingContent(
    state: RecordingSnapshot,
    captions: LiveCaptionSnapshot,
    onStart: () -> Unit,
    onMark: () -> Unit,
    onPause: () -> Unit,
    onStop: () -> Unit,
    onToggleCaptions: () -> Unit,
    onToggleTranslation: () -> Unit,
    onTranslateLanguage: () -> Unit,
    headerAction: (@Composable () -> Unit)?,
    onRename: (String) -> Unit,
    canStart: Boolean,
    canMark: Boolean,
    canPause: Boolean,
    canStop: Boolean,
    statusText: String?,
    statusDetail: String?,
    statusIsError: Boolean,
    onUpgradeLimit: (() -> Unit)?,
    loggedIn: Boolean,
    sourceContent: (@Composable () -> Unit)? = null,
    precedingContent: (@Composable () -> Unit)? = null,
    compactBelowControls: (@Composable () -> Unit)? = null,
    followingContent: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val startInteraction = remember { MutableInteractionSource() }
    val markScale = remember { Animatable(1f) }
    val confirmStop = remember(state.startedAt) { mutableStateOf(false) }
    val showCaptions = remember(state.startedAt) { mutableStateOf(false) }
    val showTranslation = remember(state.startedAt) { mutableStateOf(false) }
    val lastTranslationMode = remember { mutableStateOf(false) }
    // Starts from the session's target, or the saved one while no translation runs.
    val target = remember(captions.target) {
        mutableStateOf(captions.target.ifEmpty { LiveCaptionOptions.read(context).target })
    }
    // Live text shows once the session was activated (it is "disabled" until then) and a toggle
    // is on.
    val showLiveText = captions.status !in listOf("idle", "disabled") && (showCaptions.value || showTranslation.value)
    if (showLiveText) SideEffect { lastTranslationMode.value = showTranslation.value }
    val expansion = animateFloatAsState(
        if (showLiveText && !captions.quotaExhausted) 1f else 0f,
        animationSpec = tween(320),
        label = "liveExpansion"
    )
    // The session carries a target only while translation was activated.
    val translationActive = captions.target.isNotEmpty() &&
        captions.status in listOf("listening", "connecting", "reconnecting", "short_segments", "finishing")
    val requestLiveActivation = rememberLiveCaptionActivation(state) { translate ->
        if (translate) onToggleTranslation() else onToggleCaptions()
    }
    val mark = {
        onMark()
        scope.launch {
            markScale.snapTo(1.3f)
            markScale.animateTo(1f, tween(220))
        }
        Unit
    }
    val belowStart: (@Composable () -> Unit)? = if (statusDetail != null || compactBelowControls != null) {
        {
            if (statusDetail != null) Text(
                statusDetail,
                color = if (statusIsError) MaterialTheme.colorScheme.error else recorderMuted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
            compactBelowControls?.invoke()
        }
    } else null

    if (confirmStop.value && state.isRecording) {
        RecordingStopConfirmation(
            elapsedMs = state.elapsedMs,
            onContinue = { confirmStop.value = false },
            onStop = onStop,
        )
    }
    // Shown once when the live quota runs out; either button acknowledges it for this recording.
    if (state.isRecording && captions.quotaNoticePending) {
        val acknowledge = { LiveCaptionState.acknowledgeQuotaNotice(LiveCaptionState.generation) }
        RecorderAlertDialog(
            onDismissRequest = acknowledge,
            confirmButton = {
                RecorderTextButton(onClick = acknowledge) { Text(stringResource(R.string.recording_stop_continue)) }
            },
            title = { Text(stringResource(R.string.transcription_quota_exhausted_title)) },
            text = { Text(stringResource(R.string.live_quota_exhausted_body)) },
            dismissButton = onUpgradeLimit?.let { upgrade ->
                {
                    RecorderTextButton(onClick = { acknowledge(); upgrade() }) {
                        Text(stringResource(R.string.transcription_quota_upgrade))
                    }
                }
            },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Before a recording the name is kept as the draft the next recording takes; during
            // one it renames the recording.
            RecordingNameInput(
                title = state.subtitle.takeIf { state.isRecording },
                modifier = Modifier.weight(1f),
                compact = true,
                onSave = onRename.takeIf { state.isRecording },
            )
            if (state.isRecording) RecordingStatusLabel(statusText).Content(state.paused)
            headerAction?.invoke()
        }
        sourceContent?.invoke()
        if (state.isRecording) precedingContent?.invoke()
        AnimatedContent(
            targetState = state.isRecording,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            transitionSpec = RecordingContentTransition,
            label = "recording"
        ) { recording ->
            RecorderBodyContent(
                controlsOffset = 0.dp,
                liveToolsAvailable = loggedIn,
                controlsFooter = followingContent,
                startInteraction = startInteraction,
                onStart = onStart,
                startEnabled = canStart && !state.isPreparing,
                onStartPhoneWhileWaiting = null,
                belowStartAction = belowStart,
                live = captions,
                showLiveText = showLiveText,
                state = state,
                onLiveOptionsChanged = onTranslateLanguage,
                timerKnown = canPause,
                expansion = expansion,
                showTranslation = showTranslation,
                lastTranslationMode = lastTranslationMode,
                target = target,
                controlsEnabled = canPause && canStop,
                markEnabled = canMark,
                controlHeight = 64.dp,
                onMark = mark,
                onPause = onPause,
                confirmStop = confirmStop,
                onStop = onStop,
                markScale = markScale,
                showCaptions = showCaptions,
                requestLiveActivation = requestLiveActivation,
                translationActive = translationActive
            )(this, recording)
        }
    }
}

/**
 * The timer and the level wave. Collapsed (expansion 0), the timer sits centred above a
 * full-width wave; expanded (1), both share the 52 dp strip above the live caption panel, the
 * timer at the start and the wave after it. An unknown timer shows dashes.
 */
@Composable
internal fun AnimatedRecordingReadout(
    state: RecordingSnapshot,
    expansion: Float,
    modifier: Modifier = Modifier,
    timerKnown: Boolean = true,
) {
    val waveColor = if (state.paused) recorderMuted else recorderAccent
    Layout(
        content = {
            Text(
                if (timerKnown) recordingTime(state.elapsedMs) else "--:--:--",
                color = if (state.paused) recorderMuted else recorderInk,
                fontSize = lerp(44f, 22f, expansion).sp,
                fontWeight = FontWeight.Light,
                maxLines = 1
            )
            // The newest level sits at the centre pointer, older ones run to the left, one bar per
            // 100 ms meter tick.
            Box(
                Modifier
                    .drawBehind(TickDrawer(recorderDanger, recorderMuted.copy(alpha = 0.35f)))
                    .drawBehind {
                        val step = size.width / 2f / 48f
                        state.amplitudes.asReversed().forEachIndexed { index, level ->
                            val x = size.width / 2f - index * step
                            val height = (size.height * level.coerceIn(0f, 1f)).coerceAtLeast(2.dp.toPx())
                            drawLine(
                                waveColor,
                                Offset(x, (size.height - height) / 2f),
                                Offset(x, (size.height + height) / 2f),
                                strokeWidth = (step * 0.6f).coerceAtLeast(1f),
                                cap = StrokeCap.Round
                            )
                        }
                    }
            )
        },
        modifier = modifier
    ) { measurables, constraints ->
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val gap = 8.dp.roundToPx()
        val timer = measurables[0].measure(Constraints())
        val waveHeight = lerp(56.dp.toPx(), 32.dp.toPx(), expansion).toInt()
        val waveWidth = (width - (timer.width + gap) * expansion).toInt().coerceAtLeast(0)
        val wave = measurables[1].measure(Constraints.fixed(waveWidth, waveHeight))
        val stackTop = (height - timer.height - gap - wave.height) / 2f
        val strip = 52.dp.toPx()
        val timerY = lerp(stackTop, (strip - timer.height) / 2f, expansion)
        val waveY = lerp(stackTop + timer.height + gap, (strip - wave.height) / 2f, expansion)
        layout(width, height, placementBlock = ReadoutPlacement(timer, width, expansion, timerY, wave, gap, waveY))
    }
}

/**
 * A live tool toggle: icon and label, filled while selected (in the accent colour when
 * strongSelection), with a dot while its live session runs.
 */
@Composable
internal fun RecordingToolButton(
    text: String,
    icon: Int,
    selected: Boolean,
    active: Boolean,
    modifier: Modifier = Modifier,
    strongSelection: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = when {
            selected && strongSelection -> recorderAccent
            selected -> recorderSoftGreen
            else -> recorderSurface
        },
        contentColor = when {
            selected && strongSelection -> Color.White
            selected -> recorderDarkGreen
            else -> recorderInk
        },
        border = BorderStroke(1.dp, if (selected) Color.Transparent else recorderSoftGreen)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .alpha(if (enabled) 1f else 0.38f),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp))
            Text(text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (active) Canvas(Modifier.size(6.dp), onDraw = RecordingToolIndicatorDraw(LocalContentColor.current.value.toLong()))
        }
    }
}
