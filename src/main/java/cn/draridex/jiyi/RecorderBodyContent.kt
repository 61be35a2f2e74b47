/*
 * Lays out the recorder body for two states, chosen by the recording flag passed to invoke: an
 * idle screen with a large start button, and an active screen with live captions, the timer
 * readout, mark/pause/stop controls and optional live-tool toggles. Every value is captured in the
 * constructor, so each invoke reads the same snapshot. The MutableState fields are shared with the
 * caller. The tool buttons write showCaptions, showTranslation and target, and the stop button
 * writes confirmStop. expansion is read on every composition to drive the caption panel's
 * visibility and fade.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Holds the inputs for both recorder layouts. The plain values are fixed for this instance, while
 * the State and MutableState fields stay live, so reading them during composition picks up changes
 * the caller or these buttons make.
 */
internal class RecorderBodyContent(
    private val controlsOffset: Dp,
    private val liveToolsAvailable: Boolean,
    private val controlsFooter: (@Composable () -> Unit)?,
    private val startInteraction: MutableInteractionSource,
    private val onStart: () -> Unit,
    private val startEnabled: Boolean,
    private val onStartPhoneWhileWaiting: (() -> Unit)?,
    private val belowStartAction: (@Composable () -> Unit)?,
    private val live: LiveCaptionSnapshot,
    private val showLiveText: Boolean,
    private val state: RecordingSnapshot,
    private val onLiveOptionsChanged: () -> Unit,
    private val timerKnown: Boolean,
    private val expansion: State<Float>,
    private val showTranslation: MutableState<Boolean>,
    private val lastTranslationMode: MutableState<Boolean>,
    private val target: MutableState<String>,
    private val controlsEnabled: Boolean,
    private val markEnabled: Boolean,
    private val controlHeight: Dp,
    private val onMark: () -> Unit,
    private val onPause: () -> Unit,
    private val confirmStop: MutableState<Boolean>,
    private val onStop: () -> Unit,
    private val markScale: Animatable<Float, AnimationVector1D>,
    private val showCaptions: MutableState<Boolean>,
    private val requestLiveActivation: (Boolean) -> Unit,
    private val translationActive: Boolean
) {
    /**
     * Draws one of two layouts based on recording. The scope parameter is never read here.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        recording: Boolean
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The idle layout is weighted to fill the height left over above any siblings, and it
            // scrolls vertically. This keeps the 180 dp button and the optional actions reachable
            // on short screens.
            if (!recording) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically)
                ) {
                    // startInteraction is passed both to pressFeedback and to the button itself.
                    // The halo and press effect therefore react to the same presses the button
                    // receives.
                    RecorderButton(
                        onClick = onStart,
                        modifier = Modifier
                            .size(180.dp)
                            .pressFeedback(startInteraction)
                            .recordingButtonHalo(),
                        enabled = startEnabled,
                        shape = CircleShape,
                        interactionSource = startInteraction,
                        content = { Icon(Icons.Rounded.Mic, null, Modifier.size(64.dp)) }
                    )
                    // The secondary start action appears only when a callback is supplied. It
                    // shares startEnabled with the main button, so both are disabled together.
                    if (onStartPhoneWhileWaiting != null) {
                        RecorderTextButton(
                            onClick = onStartPhoneWhileWaiting,
                            enabled = startEnabled,
                            content = { Text(stringResource(R.string.card_start_phone)) }
                        )
                    }
                    // This is an optional slot the caller fills. It renders inside the scrolling
                    // column, below the start actions.
                    belowStartAction?.invoke()
                }
            } else {
                // Live captions sit behind the timer readout and fade in as the panel expands.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The panel stays composed while showLiveText is false but expansion is above
                    // zero, so it can fade out instead of vanishing. Once the live quota is
                    // exhausted it is never shown.
                    if (!live.quotaExhausted && (showLiveText || expansion.value > 0.0f)) {
                        // The alpha maps expansion 0.5–1 onto 0–1 and clamps it. For example, 0.25
                        // gives 0 (composed but invisible), 0.75 gives 0.5 and 1 gives 1. While
                        // showLiveText is false, the mode is taken from lastTranslationMode rather
                        // than the toggle.
                        LiveCaptionPanel(
                            snapshot = live,
                            paused = state.paused,
                            marks = state.marks,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(top = 52.dp)
                                .alpha(((expansion.value - 0.5f) * 2.0f).coerceIn(0.0f, 1.0f)),
                            showTranslation = if (showLiveText) showTranslation.value else lastTranslationMode.value,
                            translationOnly = true,
                            target = target.value,
                            onTargetChanged = { selected: String ->
                                target.value = selected
                                onLiveOptionsChanged()
                            },
                            showHeader = false
                        )
                    }
                    // The readout is declared after the panel, so within the Box it is drawn on
                    // top of the captions.
                    AnimatedRecordingReadout(
                        state = state,
                        expansion = expansion.value,
                        modifier = Modifier.fillMaxSize(),
                        timerKnown = timerKnown
                    )
                }
                // offset moves the controls row when it is drawn but does not change the space it
                // takes in the Column. Shifting it therefore never pushes the caption area or the
                // tool row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = controlsOffset),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Marking needs all three conditions to hold, so it is unavailable while
                    // paused even when the other controls are enabled. Pause itself depends only
                    // on controlsEnabled.
                    val markActive = controlsEnabled && markEnabled && !state.paused
                    RecorderButton(
                        onClick = onMark,
                        modifier = Modifier
                            .weight(1f)
                            .height(controlHeight)
                            .padding(vertical = 4.dp),
                        enabled = markActive,
                        contentPadding = PaddingValues(8.dp, 4.dp),
                        role = RecorderActionRole.SECONDARY,
                        content = { with(RecordingMarkButton(state, markScale)) { Content() } }
                    )
                    RecorderButton(
                        onClick = onPause,
                        modifier = Modifier
                            .weight(1f)
                            .height(controlHeight)
                            .padding(vertical = 4.dp),
                        enabled = controlsEnabled,
                        contentPadding = PaddingValues(8.dp, 4.dp),
                        role = RecorderActionRole.SECONDARY,
                        content = { with(RecordingCrossfadeButton(state)) { Content() } }
                    )
                    // The third argument only sets confirmStop to true, and onStop is passed after
                    // it. Which gesture leads to each is decided inside HoldToStopButton. heightIn
                    // lets this button grow past controlHeight, while the other two are fixed.
                    HoldToStopButton(
                        Modifier
                            .weight(1f)
                            .heightIn(min = controlHeight),
                        controlsEnabled,
                        { confirmStop.value = true },
                        onStop
                    )
                }
                // The caption and translation toggles appear only during recording, and only when
                // live tools are available.
                if (liveToolsAvailable) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both tool buttons are disabled while live.checkingQuota is true. This
                        // prevents repeated activation requests during a quota check.
                        RecordingToolButton(
                            text = stringResource(R.string.live_title),
                            icon = R.drawable.ic_live_captions,
                            selected = showLiveText && showCaptions.value,
                            // Shown as active only while the live session is in one of these states.
                            active = live.canActivate && listOf("listening", "connecting", "reconnecting", "short_segments", "finishing").contains(live.status),
                            modifier = Modifier.weight(1f),
                            enabled = !live.checkingQuota
                        ) {
                            // Once live text is showing, this button only toggles caption
                            // visibility. Otherwise it turns captions on, turns translation off
                            // and asks for activation without translation.
                            if (showLiveText) {
                                showCaptions.value = !showCaptions.value
                            } else {
                                showCaptions.value = true
                                showTranslation.value = false
                                requestLiveActivation(false)
                            }
                        }
                        // While translating, the label has any trailing ellipsis or dots removed,
                        // then surrounding whitespace. For example, a label ending in "…" is shown
                        // without it.
                        RecordingToolButton(
                            text = if (translationActive) stringResource(R.string.live_translating).trimEnd('…', '.').trim() else stringResource(R.string.live_translation_toggle),
                            icon = R.drawable.ic_live_translate,
                            selected = showLiveText && showTranslation.value,
                            active = translationActive,
                            modifier = Modifier.weight(1f),
                            strongSelection = translationActive,
                            enabled = !live.checkingQuota
                        ) {
                            // Like the captions button, this only toggles the flag once live text
                            // is showing. Otherwise it turns translation on and requests
                            // activation with translation, leaving showCaptions unchanged.
                            if (showLiveText) {
                                showTranslation.value = !showTranslation.value
                            } else {
                                showTranslation.value = true
                                requestLiveActivation(true)
                            }
                        }
                    }
                }
                // This optional footer slot is composed only in the recording layout, after the
                // controls and any tool row.
                controlsFooter?.invoke()
            }
        }
    }
}
