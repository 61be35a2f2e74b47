/*
 * Renders the import screen where picked audio files are listed, ordered, optionally marked for
 * transcription and then submitted. All data arrives in AudioImportState, and every user action is
 * forwarded to AudioImportModel (sortFiles, moveFile, removeFile, setTranscribe, close,
 * clearError), after which the screen redraws from the new state. One AudioImportDrag object is
 * shared by the list-wide gesture modifier, DragAutoScroll and each row, which reads its path,
 * offset and shiftFor to place itself. While state.busy is true, every control is disabled and a
 * progress bar is shown above the content.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Top-level screen; onAdd and onSubmit are left to the caller, while back, sort, move, remove and
 * transcription toggles go straight to the model.
 */
@Composable
fun AudioImportScreen(
    state: AudioImportState,
    model: AudioImportModel,
    onAdd: () -> Unit,
    onSubmit: () -> Unit
) {
    // System back goes to model.close, the same call as the on-screen back button, so both exits
    // take one path.
    BackHandler { model.close() }
    // An errorSummaryRes of 0 is not a valid Android resource id, so takeIf maps it to null and
    // the generic import_error_submit summary is used instead.
    RecorderErrorEffect(
        owner = "audio-import",
        message = state.error,
        summary = stringResource(state.errorSummaryRes.takeIf { it != 0 } ?: R.string.import_error_submit),
        onConsumed = model::clearError
    )

    // The footer, drawn in recorderSurface, exists only when there are files, so the navigation
    // bar takes the color of whichever surface sits at the bottom.
    RecorderNavigationBar(if (state.files.isEmpty()) recorderPale else recorderSurface)

    val listState = rememberLazyListState()
    // Keyed on listState and model so one drag instance lives across recompositions; a new
    // instance, and the loss of any drag in progress, happens only if either key changes.
    val drag = remember(listState, model) { AudioImportDrag(listState, model) }
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // DragAutoScroll gets the shared drag object and 64dp converted to pixels for the current
    // screen density.
    DragAutoScroll(drag, with(density) { 64.dp.toPx() })

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(recorderPale)
            .safeDrawingPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(
                description = stringResource(R.string.import_back),
                onClick = model::close
            )
            Text(
                text = stringResource(R.string.import_sort_title),
                modifier = Modifier.weight(1f),
                color = recorderInk,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
        }

        // weight(1f) gives this column all height left between the header row and the footer,
        // which lets the list inside it scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (state.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(
                    stringResource(R.string.import_saving),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (state.files.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    AudioImportEmptyState(onAdd = onAdd, enabled = !state.busy)
                }
            } else {
                Text(
                    stringResource(R.string.import_sort_hint),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Sort chips appear only with two or more files, since one file has only one
                // order.
                if (state.files.size > 1) {
                    Surface(shape = RoundedCornerShape(16.dp), color = recorderSurface) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each chip takes weight(1f), so the three share the row width
                                // equally; clicking scrolls to item 0 before sorting so the top of
                                // the new order is in view.
                                listOf(
                                    AudioSort.CREATED to R.string.import_sort_created,
                                    AudioSort.NAME to R.string.import_sort_name,
                                    AudioSort.MANUAL to R.string.import_sort_manual
                                ).forEach { (sort, label) ->
                                    FilterChip(
                                        label = { Text(stringResource(label)) },
                                        modifier = Modifier.weight(1f),
                                        selected = state.sort == sort,
                                        onClick = {
                                            listState.requestScrollToItem(0)
                                            model.sort(sort)
                                        },
                                        enabled = !state.busy,
                                        shape = RoundedCornerShape(10.dp),
                                        colors = FilterChipDefaults.filterChipColors(
                                            containerColor = recorderPale,
                                            labelColor = recorderMuted,
                                            selectedContainerColor = recorderSoftOrange,
                                            selectedLabelColor = recorderAccent
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            stringResource(R.string.import_count, state.files.size),
                            color = recorderInk,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Total length is shown only when every file's duration is known
                        if (state.files.all { it.durationMs >= 0 }) {
                            // Runs only when no duration is negative; for example 90_000 and
                            // 30_000 ms sum to 120_000 ms before recordingTime formats it.
                            Text(
                                recordingTime(state.files.sumOf { it.durationMs }),
                                color = recorderMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The add button reuses the import_sort_title label and is capped at 180dp so
                    // a long translation cannot push out the count column.
                    RecorderTextButton(
                        onClick = onAdd,
                        modifier = Modifier.widthIn(max = 180.dp),
                        enabled = !state.busy
                    ) {
                        Text(stringResource(R.string.import_sort_title))
                    }
                }
                if (state.files.size > 1) {
                    Text(
                        stringResource(R.string.import_drag_hint),
                        color = recorderDarkGreen,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The drag gesture modifier wraps the whole list rather than each row; it is
                // disabled while busy and calls LongPress haptics through onHaptic.
                AudioImportList(
                    modifier = Modifier
                        .weight(1f)
                        .audioImportDrag(
                            drag = drag,
                            enabled = !state.busy,
                            onLift = { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
                        ),
                    state = state,
                    model = model,
                    drag = drag,
                    listState = listState
                )
            }
        }
        if (state.files.isNotEmpty()) {
            AudioImportFooter(state = state, model = model, onSubmit = onSubmit)
        }
    }
}

/**
 * Centered card shown when no files are present, offering the add action; the button follows the
 * enabled flag, which is false while busy.
 */
@Composable
private fun AudioImportEmptyState(onAdd: () -> Unit, enabled: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = recorderSurface
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Surface(shape = RoundedCornerShape(20.dp), color = recorderSoftGreen) {
                AudioImportEmptyIcon()
            }
            Text(
                stringResource(R.string.import_empty_hint),
                color = recorderMuted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            RecorderActionButton(
                text = stringResource(R.string.import_sort_title),
                onClick = onAdd,
                enabled = enabled
            )
        }
    }
}

/** The add-audio glyph inside the empty-state badge. */
@Composable
private fun AudioImportEmptyIcon() {
    Icon(
        painterResource(R.drawable.ic_import_add),
        contentDescription = null,
        modifier = Modifier.padding(18.dp).size(36.dp),
        tint = recorderDarkGreen
    )
}

/**
 * Lazy list of file rows, one AudioImportItemContent card each, placed from the shared drag state.
 */
@Composable
private fun AudioImportList(
    state: AudioImportState,
    model: AudioImportModel,
    drag: AudioImportDrag,
    listState: LazyListState,
    modifier: Modifier
) {
    // Finger scrolling is off while drag.path is set, so a drag moves the row instead of the list.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = drag.path == null
    ) {
        // Rows are keyed by path so they keep identity through reorders and animateItem can
        // animate them; paths must be unique, since LazyColumn rejects duplicate keys.
        itemsIndexed(
            state.files,
            key = { _, item -> item.path }
        ) { index, _ ->
            // Each row is one AudioImportItemContent card; the list-wide drag gesture moves the
            // dragged card and reorders the model as it passes its neighbours.
            AudioImportItemContent(state.files, drag, state, model)(this, index)
        }
    }
}

/**
 * Bottom bar with the transcription toggle and the submit button whose label depends on the toggle
 * and the file count.
 */
@Composable
private fun AudioImportFooter(
    state: AudioImportState,
    model: AudioImportModel,
    onSubmit: () -> Unit
) {
    Surface(shadowElevation = 2.dp, color = recorderSurface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The whole row is the toggle, with a Checkbox role and at least 48dp of height, so
            // the drawn checkmark needs no click handling of its own.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = state.transcribe,
                        enabled = !state.busy,
                        role = Role.Checkbox,
                        onValueChange = model::transcribe
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AudioImportCheckmark(checked = state.transcribe, enabled = !state.busy)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.import_transcribe_audio),
                    color = recorderInk,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
            }
            // The hint appears only when transcription is off.
            if (!state.transcribe) {
                Text(
                    stringResource(R.string.import_save_only_hint),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Label choice, for example: transcribe off gives import_save_audio for any count; on
            // with one file gives import_start_transcription; on with three gives
            // import_merge_transcribe.
            RecorderActionButton(
                text = stringResource(
                    when {
                        !state.transcribe -> R.string.import_save_audio
                        state.files.size == 1 -> R.string.import_start_transcription
                        else -> R.string.import_merge_transcribe
                    }
                ),
                onClick = onSubmit,
                enabled = !state.busy
            )
        }
    }
}

/**
 * Hand-drawn round checkbox: a filled circle with a tick when checked, an outlined circle
 * otherwise, dimmed when disabled.
 */
@Composable
private fun AudioImportCheckmark(checked: Boolean, enabled: Boolean) {
    // 0.38 is the Material disabled-content alpha, applied to fill, tick and border alike.
    val alpha = if (enabled) 1f else 0.38f
    val fill = MaterialTheme.colorScheme.primary.copy(alpha = alpha)
    val checkColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = alpha)
    val border = recorderMuted.copy(alpha = alpha)
    // The 40dp box pads the 22dp drawing so it sits centered in the row.
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(22.dp)) {
            if (checked) {
                drawCircle(fill)
                val checkmark = Path().apply {
                    // Tick points are fractions of the canvas; on 22dp they are about (5.5, 11),
                    // (9.7, 15.0) and (16.7, 7.5) dp.
                    moveTo(size.width * 0.25f, size.height * 0.5f)
                    lineTo(size.width * 0.44f, size.height * 0.68f)
                    lineTo(size.width * 0.76f, size.height * 0.34f)
                }
                drawPath(checkmark, checkColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            } else {
                // A 2dp stroke spreads 1dp to each side of the radius, so radius 11dp minus 1dp
                // gives 10dp and the outer edge lands exactly on the 22dp canvas bounds.
                drawCircle(border, radius = size.minDimension / 2 - 1.dp.toPx(), style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
}
