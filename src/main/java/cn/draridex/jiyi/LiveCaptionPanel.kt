/*
 * Composables for live captions: a settings block that picks the translation target and reports
 * whether captions and translation are running, and a panel that renders a LiveCaptionSnapshot as
 * a scrolling caption list or, in translation-only mode, as a translation timeline. The panel
 * turns the paused flag and the snapshot status into one status line and drops blank segments
 * before display. It keeps the list pinned to the newest segment through the shared following flag
 * from rememberLiveTimelineFollowing. A drag clears that flag, reaching the end sets it again, and
 * the latest button restores it by hand. A new target is saved through LiveCaptionOptions before
 * any caller callback runs.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The language row is the only control here; the two status rows only show the flags passed in and
 * cannot change them.
 */
@Composable
fun LiveCaptionSettings(
    onChanged: () -> Unit = {},
    captionsActive: Boolean = false,
    translationActive: Boolean = false,
) {
    val context = LocalContext.current
    // Stored options are read once when this enters composition; the remember has no key, so later
    // changes made elsewhere are not picked up while it stays composed.
    var options by remember { mutableStateOf(LiveCaptionOptions.read(context)) }
    var languageDialog by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Box {
            Surface(
                onClick = { languageDialog = true },
                shape = RoundedCornerShape(14.dp),
                color = recorderSurface,
                border = BorderStroke(1.dp, recorderSoftGreen),
            ) {
                Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(stringResource(R.string.live_translate_to), color = recorderInk, fontWeight = FontWeight.Medium)
                        Text(stringResource(R.string.live_target_hint), color = recorderMuted, fontSize = 12.sp)
                    }
                    Text("${AppLanguages.nativeName(options.target)} ▾", color = recorderDarkGreen)
                }
            }
            if (languageDialog) {
                LanguagePickerDialog(
                    title = stringResource(R.string.live_translate_to),
                    current = options.target,
                    onDismiss = { languageDialog = false },
                ) { tag -> options = options.copy(target = tag); options.save(context); languageDialog = false; onChanged() }
            }
        }
        HorizontalDivider(color = recorderSoftGreen)
        listOf(
            R.string.live_title to captionsActive,
            R.string.live_translation_toggle to translationActive,
        ).forEach { (label, enabled) -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(label), Modifier.weight(1f), color = recorderInk)
            Text(
                stringResource(if (enabled) R.string.live_feature_started else R.string.live_feature_not_started),
                color = if (enabled) recorderDarkGreen else recorderMuted,
                fontSize = 13.sp,
            )
        } }
        Text(stringResource(R.string.live_activation_hint), color = recorderMuted, fontSize = 12.sp, lineHeight = 19.sp)
    }
}

@Composable
fun LiveCaptionPanel(
    snapshot: LiveCaptionSnapshot,
    paused: Boolean,
    marks: List<Long>,
    modifier: Modifier = Modifier,
    showTranslation: Boolean = true,
    translationOnly: Boolean = false,
    target: String = snapshot.target,
    onTargetChanged: ((String) -> Unit)? = null,
    showHeader: Boolean = true,
    showStatus: Boolean = true,
) {
    val showOriginalState = remember { mutableStateOf(true) }
    var showOriginal by showOriginalState
    // Timeline mode needs both flags: translationOnly with showTranslation false still gives the
    // plain caption list.
    val timelineMode = showTranslation && translationOnly
    val list = rememberLazyListState()
    // Passing follow = false in timeline mode launches no collectors, so the flag keeps its
    // initial true value.
    val following = rememberLiveTimelineFollowing(list, follow = !timelineMode)
    val segments = remember(snapshot.segments) {
        // Blank segments are dropped unless every segment is blank, so [a, " ", b] becomes [a, b]
        // while [" ", ""] is kept as is; this is recomputed only when snapshot.segments changes.
        snapshot.segments.let { all -> if (all.any { it.text.isNotBlank() }) all.filter { it.text.isNotBlank() } else all }
    }
    // The first match wins, so paused overrides every status, and "listening" is chosen over
    // "recognizing" only when translation is shown and a target is set.
    val statusText = when {
        paused -> R.string.live_paused
        snapshot.status == "disabled" -> R.string.live_disabled
        snapshot.status == "connecting" -> R.string.live_connecting
        snapshot.status == "reconnecting" -> R.string.live_reconnecting
        snapshot.status == "unavailable" -> R.string.live_unavailable
        snapshot.status == "short_segments" -> R.string.live_short_hint
        snapshot.status == "finishing" -> R.string.live_finishing
        snapshot.status == "complete" -> R.string.live_complete
        showTranslation && snapshot.target.isNotEmpty() -> R.string.live_listening
        else -> R.string.live_recognizing
    }
    // The transcript notice applies only outside timeline mode when translation is hidden or there
    // is no target; every other case gets the translation notice.
    val noticeText = if (!timelineMode && (!showTranslation || snapshot.target.isEmpty())) {
        R.string.aigc_transcript_notice
    } else {
        R.string.aigc_translation_notice
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (showHeader) Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(if (showTranslation) R.string.live_translation_toggle else R.string.live_title),
                Modifier.weight(1f),
                color = recorderInk,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            // When a callback is given, the target menu takes the place of the show/hide original
            // toggle.
            if (showTranslation && onTargetChanged != null) TranslationTargetMenu(target, onTargetChanged)
            else if (showTranslation && !timelineMode && snapshot.target.isNotEmpty()) {
                RecorderTextButton(onClick = { showOriginal = !showOriginal }, contentPadding = PaddingValues(4.dp)) {
                    Text(stringResource(if (showOriginal) R.string.live_hide_original else R.string.live_show_original), fontSize = 12.sp)
                }
            }
        }
        // Without a header the menu moves onto the status row; the weighted Box keeps its space
        // even when the status is hidden, so the menu stays at the end.
        if (!showHeader && showTranslation && onTargetChanged != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (showStatus) Text(
                        stringResource(statusText),
                        color = recorderDarkGreen,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                TranslationTargetMenu(target, onTargetChanged)
            }
        } else if (showStatus) Text(
            stringResource(statusText),
            color = recorderDarkGreen,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        if (!timelineMode) Text(
            stringResource(noticeText),
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The gap warning is held back while the status is unavailable or reconnecting.
        if (
            showStatus &&
            snapshot.hasGap &&
            snapshot.status !in listOf("unavailable", "reconnecting")
        ) Text(
            stringResource(R.string.live_gap),
            color = adaptiveColor(Color(0xFF946227)),
            fontSize = 12.sp,
        )
        if (timelineMode) {
            // Keying on the target discards the timeline's remembered state each time the target
            // language changes.
            key(snapshot.target) {
                LiveTranslationTimeline(
                    segments,
                    Modifier.weight(1f).fillMaxWidth(),
                    stringResource(noticeText),
                    !showStatus || snapshot.status !in listOf("disabled", "reconnecting", "unavailable"),
                )
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                val scope = rememberCoroutineScope()
                // The button is wanted only when auto-follow is off, content remains below, and no
                // scroll or fling is running; the structural policy skips recomposition when the
                // result is unchanged.
                val showLatest by remember(list) { derivedStateOf(structuralEqualityPolicy()) { !following.value && list.canScrollForward && !list.isScrollInProgress } }
                // This reruns only when the segment count or the following flag changes, so text
                // growing inside the last segment does not trigger a jump; scrollToItem moves
                // without animation.
                LaunchedEffect(segments.size, following.value) { if (following.value && segments.isNotEmpty()) list.scrollToItem(segments.lastIndex) }
                if (segments.isEmpty() && (!showStatus || snapshot.status !in listOf("disabled", "reconnecting", "unavailable"))) LiveCaptionEmpty(Modifier.align(Alignment.Center))
                LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys and content types come from the shared helpers, which take the whole
                    // list and an index.
                    items(count = segments.size, key = { LiveSegmentIdKey(segments[it]) }, contentType = { LiveSegmentCaptionType(segments[it]) }) { index ->
                        LiveCaptionItem(segments, showTranslation, marks, showOriginalState).invoke(this, index)
                    }
                }
                RecorderLatestButton(
                    showLatest && segments.isNotEmpty(),
                    stringResource(R.string.live_latest),
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
                ) {
                    // Following is set before the animated scroll so the button hides at once and
                    // auto-follow resumes as the scroll reaches the end.
                    scope.launch {
                        following.value = true
                        if (segments.isNotEmpty()) list.animateScrollToItem(segments.lastIndex)
                    }
                }
            }
        }
    }
}

/**
 * The returned state is shared: the panel reads it to decide on auto-scroll and writes it from the
 * latest button.
 */
@Composable
fun rememberLiveTimelineFollowing(list: LazyListState, follow: Boolean = true): MutableState<Boolean> {
    // Keyed on the list state and starting at true, so a fresh list follows its newest item from
    // the start.
    val following = remember(list) { mutableStateOf(true) }
    if (follow) {
        // A user drag stops following; reaching the end of the list resumes it.
        LaunchedEffect(list) {
            list.interactionSource.interactions.collect { interaction ->
                if (interaction is DragInteraction.Start) following.value = false
            }
        }
        LaunchedEffect(list) {
            // snapshotFlow emits only when the end state changes; a list too short to scroll
            // reports true at once, which turns following back on.
            snapshotFlow { !list.canScrollForward }.collect { atEnd -> if (atEnd) following.value = true }
        }
    }
    return following
}

@Composable
fun LiveCaptionEmpty(modifier: Modifier) {
    Column(
        modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A decorative glyph drawn at half alpha above the empty-state message.
        Text("Aa", color = recorderGreen.copy(alpha = 0.5f), fontSize = 42.sp, fontWeight = FontWeight.Light)
        Text(
            stringResource(R.string.live_empty),
            color = recorderInk.copy(alpha = 0.55f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp,
        )
    }
}

@Composable
fun TranslationTargetMenu(target: String, onChanged: (String) -> Unit) {
    val context = LocalContext.current
    // Only the dialog's open state lives here; the current target always comes from the caller.
    var expanded by remember { mutableStateOf(false) }
    Box {
        RecorderTextButton(onClick = { expanded = true }) {
            Text("${AppLanguages.nativeName(target)} ▾", fontSize = 13.sp)
        }
        if (expanded) LanguagePickerDialog(
            title = stringResource(R.string.live_translate_to),
            current = target,
            onDismiss = { expanded = false },
        ) { tag ->
            LiveCaptionOptions.read(context).copy(target = tag).save(context)
            expanded = false
            onChanged(tag)
        }
    }
}
