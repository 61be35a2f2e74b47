/*
 * Draws the recorder screen in one of two layouts, chosen by the `recording` argument to invoke:
 * an idle layout with one large start button, or a recording layout. The recording layout has a
 * live caption panel under the timer readout, a row of mark, pause and hold-to-stop controls, and
 * a row of caption and translation toggles. The caption flags, the last caption mode and the
 * target language live in MutableState holders from the constructor; this code both reads and
 * writes them. `expansion` drives the fade of the caption panel, and the toggles turn overlays on
 * through `requestLiveActivation` rather than by setting the flags here.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Callable holder for the recording screen content. Plain Booleans, Dp values and snapshots are
 * fixed for the life of an instance, but the State and MutableState holders are read on every
 * invocation. Only the holders can reflect changes without building a new instance.
 */
internal class RecordingContentAnimatedLambda(
    private val controlsOffset: Dp,
    private val startInteraction: MutableInteractionSource,
    private val onStart: () -> Unit,
    private val startEnabled: Boolean,
    private val live: LiveCaptionSnapshot,
    private val recordingState: RecordingSnapshot,
    private val onLiveOptionsChanged: () -> Unit,
    private val timerKnown: Boolean,
    private val showCaptions: MutableState<Boolean>,
    private val showTranslation: MutableState<Boolean>,
    private val expansion: State<Float>,
    private val lastCaptionMode: MutableState<Pair<Boolean, Boolean>>,
    private val target: MutableState<String>,
    private val controlsEnabled: Boolean,
    private val markEnabled: Boolean,
    private val controlHeight: Dp,
    private val onMark: () -> Unit,
    private val onPause: () -> Unit,
    private val onStop: () -> Unit,
    private val markScale: Animatable<Float, AnimationVector1D>,
    private val requestLiveActivation: (Boolean) -> Unit,
    private val translationActive: Boolean,
) {
    /**
     * The `recording` flag picks the branch. When it is false, none of the recording controls or
     * overlays are composed.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        recording: Boolean,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the idle column all the leftover height, and the vertical scroll
            // keeps the 180dp button reachable on screens too short to hold it.
            if (!recording) {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1.0f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(
                        28.dp,
                        Alignment.CenterVertically
                    ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The same interaction source goes to both the modifier and the button, so the
                    // press feedback reacts to this button's own presses.
                    RecorderButton(
                        onClick = onStart,
                        modifier = Modifier.size(180.dp).pressFeedback(startInteraction)
                            .recordingButtonHalo(),
                        enabled = startEnabled,
                        shape = CircleShape,
                        interactionSource = startInteraction,
                        content = {
                            Icon(
                                Icons.Rounded.Mic,
                                null,
                                Modifier.size(64.dp)
                            )
                        }
                    )
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1.0f),
                ) {
                    // The panel stays composed while either overlay is on or while `expansion` is
                    // still above zero, so it can fade out after both toggles are switched off.
                    if (showCaptions.value || showTranslation.value || expansion.value > 0.0f) {
                        // With both overlays off the panel is still fading out, so it keeps the last mode.
                        val overlayOn = showCaptions.value || showTranslation.value
                        // Alpha is (expansion - 0.5) * 2, clamped to 0..1. For example, 0.5 gives
                        // 0, 0.75 gives 0.5 and 1 gives 1, so the panel stays invisible during the
                        // first half of the expansion. The first value of lastCaptionMode pairs
                        // with showCaptions and the second with showTranslation.
                        LiveCaptionPanel(
                            live,
                            recordingState.paused,
                            recordingState.marks,
                            Modifier.fillMaxSize().padding(top = 52.dp)
                                .alpha(
                                    ((expansion.value - 0.5f) * 2.0f).coerceIn(0.0f, 1.0f)
                                ),
                            if (overlayOn) showTranslation.value else lastCaptionMode.value.second,
                            if (overlayOn) showCaptions.value else lastCaptionMode.value.first,
                            target.value,
                            { targetLanguage: String? ->
                                onLiveOptionsChanged()
                                // A null language is stored as an empty string, so `target` never
                                // holds null. The change callback runs before this write.
                                target.value = targetLanguage ?: ""
                            },
                            false,
                            false
                        )
                    }
                    // The readout is declared after the panel, so the Box draws it on top of the
                    // captions.
                    AnimatedRecordingReadout(
                        recordingState,
                        expansion.value,
                        Modifier.fillMaxSize(),
                        timerKnown
                    )
                }
                // offset moves the row only when it is drawn, not when it is laid out, so
                // `controlsOffset` can slide the controls without resizing the area above them.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .offset(y = controlsOffset),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Mark needs the general control switch, its own switch and an unpaused
                    // recording; while paused it stays disabled whatever the other two flags are.
                    RecorderButton(
                        onClick = onMark,
                        modifier = Modifier.weight(1.0f).height(controlHeight)
                            .padding(vertical = 4.dp),
                        enabled = controlsEnabled && markEnabled && !recordingState.paused,
                        contentPadding = PaddingValues(8.dp, 4.dp),
                        role = RecorderActionRole.SECONDARY,
                        content = {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Reading markScale.value here recomposes the icon on each
                                // animation frame, so the mark pulse follows whatever animation
                                // runs on `markScale`.
                                Icon(
                                    if (recordingState.paused) Icons.Rounded.Refresh else Icons.Rounded.Place,
                                    null,
                                    Modifier.size(18.dp).scale(markScale.value)
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    stringResource(
                                        if (recordingState.paused) R.string.action_continue_short else R.string.action_mark_short
                                    )
                                )
                            }
                        }
                    )
                    // One button serves both pause and resume. Its icon and label switch on
                    // `recordingState.paused`, and both actions go through the single `onPause`
                    // callback.
                    RecorderButton(
                        onClick = onPause,
                        modifier = Modifier.weight(1.0f).height(controlHeight)
                            .padding(vertical = 4.dp),
                        enabled = controlsEnabled,
                        contentPadding = PaddingValues(8.dp, 4.dp),
                        role = RecorderActionRole.SECONDARY,
                        content = {
                            Column(
                                modifier = Modifier,
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Icon(
                                    if (recordingState.paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                                    null,
                                    Modifier.size(18.dp)
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    stringResource(
                                        if (recordingState.paused) R.string.action_continue_short else R.string.action_pause_short
                                    )
                                )
                            }
                        }
                    )
                    // Stopping has no tap path: onStop is passed only as the commit callback of
                    // the hold-to-stop control.
                    HoldToStopButton(
                        modifier = Modifier.weight(1.0f).height(controlHeight),
                        enabled = controlsEnabled,
                        onCommit = onStop,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val titleText: String = stringResource(R.string.live_title)
                    val captionsIcon: Int = R.drawable.ic_live_captions
                    val captionsSelected: Boolean = showCaptions.value
                    // Busy is an exact string match against these five status values. Any other
                    // status, for example "idle" or a value in different case, counts as not busy.
                    val captionsBusy: Boolean = listOf(
                        "listening",
                        "connecting",
                        "reconnecting",
                        "short_segments",
                        "finishing"
                    ).contains(live.status)
                    // Tapping while captions are on turns them off directly. Turning them on is
                    // routed through requestLiveActivation with the current translation flag, so
                    // the caller decides whether to enable captions, and the translation choice is
                    // kept.
                    RecordingToolButton(
                        titleText,
                        captionsIcon,
                        captionsSelected,
                        captionsBusy,
                        Modifier.weight(1.0f),
                        onClick = {
                            if (showCaptions.value) {
                                showCaptions.value = false
                            } else {
                                requestLiveActivation(showTranslation.value)
                            }
                        }
                    )
                    // While translating, the label drops trailing ellipsis characters and periods
                    // and then the surrounding whitespace, so a string such as "Translating… " has
                    // its trailing space removed first and ends up as "Translating".
                    // translationActive is passed twice: as the busy flag and as the final
                    // positional flag.
                    RecordingToolButton(
                        if (translationActive) stringResource(R.string.live_translating)
                            .trimEnd('\u2026', '.')
                            .trim()
                        else stringResource(R.string.live_translation_toggle),
                        R.drawable.ic_live_translate,
                        showTranslation.value,
                        translationActive,
                        Modifier.weight(1.0f),
                        translationActive,
                        {
                            // Only switching translation off is handled locally; the caption flag
                            // is left as it is.
                            if (showTranslation.value) {
                                showTranslation.value = false
                            } else {
                                // Turning translation on always requests activation with true,
                                // whatever the current caption state.
                                requestLiveActivation(true)
                            }
                        }
                    )
                }
            }
        }
    }
}
