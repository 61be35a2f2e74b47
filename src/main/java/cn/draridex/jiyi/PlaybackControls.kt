/*
 * Draws a playback panel: a title row, a seek slider whose track shows progress and tick marks,
 * elapsed and total time labels, rewind, play/pause and forward buttons with a speed button at the
 * end, and a list of mark chips. The composable keeps no state of its own; the caller supplies
 * position, duration and marks and receives every user action through the seek, toggle,
 * changeSpeed and jump callbacks. One filtered mark list feeds both the track ticks and the chip
 * list, and every interactive control is enabled only while ready is true.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// Drops the hour part for times shorter than one hour.
internal fun playbackTime(ms: Long): String {
    // Strings of an hour (3,600,000 ms) or more pass through unchanged; shorter ones lose a
    // leading "00:" only if recordingTime's text starts with it, since removePrefix otherwise
    // returns the string as is.
    val full = recordingTime(ms)
    return if (ms < 3_600_000L) full.removePrefix("00:") else full
}

@Composable
internal fun PlaybackControls(
    position: Float,
    duration: Int,
    ready: Boolean,
    playing: Boolean,
    speed: Float,
    marks: List<Long>,
    seek: (Long) -> Unit,
    toggle: () -> Unit,
    changeSpeed: () -> Unit,
    jump: (Long) -> Unit
) {
    // Clamping to at least 1 keeps the slider range non-empty and keeps the divisions by total in
    // the track finite; a duration of 0 gives the range 0f..1f.
    val total = duration.coerceAtLeast(1).toFloat()
    // Marks below 0 or beyond duration are dropped, repeats collapse to one, and sorting puts
    // ticks and chips in time order, so the count shown below reflects only these marks.
    val sanitizedMarks = marks.filter { it in 0..duration }
        .distinct()
        .sorted()
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(stringResource(R.string.playback_title), color = recorderInk, fontSize = 18.sp)
        Text(stringResource(R.string.playback_subtitle), color = recorderMuted, fontSize = 12.sp)
    }
    // The value is clamped into the range because a position past duration would fall outside
    // valueRange; dragged values are truncated to Long before seek.
    Slider(
        value = position.coerceIn(0f, total),
        onValueChange = { seek(it.toLong()) },
        modifier = Modifier.fillMaxWidth(),
        enabled = ready,
        valueRange = 0f..total,
        thumb = {
            Canvas(Modifier.size(14.dp)) {
                // Three concentric circles make a ring: on the 14dp canvas the outer disc has
                // radius 7dp, a white disc of 6dp covers it, and a 4dp disc of the same colour as
                // the outer one sits on top.
                drawCircle(if (ready) recorderDarkGreen else recorderMuted)
                drawCircle(Color.White, radius = size.minDimension / 2 - 1.dp.toPx())
                drawCircle(if (ready) recorderDarkGreen else recorderMuted, radius = size.minDimension / 2 - 3.dp.toPx())
            }
        },
        track = { sliderState ->
            Canvas(Modifier.fillMaxWidth().height(18.dp)) {
                val y = size.height / 2
                // The full-width soft line is the unplayed track, and the dark line drawn over it
                // covers the played part.
                drawLine(recorderSoftGreen, Offset(0f, y), Offset(size.width, y), 4.dp.toPx(), StrokeCap.Round)
                // The dark line ends at width × value / total; for a 300px track, value 30,000 and
                // total 120,000 it stops at 75px.
                drawLine(
                    recorderDarkGreen,
                    Offset(0f, y),
                    Offset(size.width * sliderState.value / total, y),
                    4.dp.toPx(),
                    StrokeCap.Round
                )
                // Each mark becomes a 12dp vertical tick centred on the track line, placed by the
                // same width × time / total scaling as the progress line.
                sanitizedMarks.forEach { target ->
                    val x = size.width * target / total
                    drawLine(
                        recorderPrimary,
                        Offset(x, y - 6.dp.toPx()),
                        Offset(x, y + 6.dp.toPx()),
                        3.dp.toPx(),
                        StrokeCap.Round
                    )
                }
            }
        }
    )
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(playbackTime(position.toLong()), color = recorderMuted, fontSize = 12.sp)
        Text(playbackTime(duration.toLong()), color = recorderMuted, fontSize = 12.sp)
    }
    // The button row is centred inside the Box while the speed button is aligned to the end
    // separately, so the transport buttons stay centred whatever width the speed label takes.
    Box(Modifier.fillMaxWidth().padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.align(Alignment.Center)
        ) {
            // Steps back 10,000 and stops at zero; a position of 4,000 seeks to 0.
            RecorderIconButton(
                onClick = { seek((position.toLong() - 10_000).coerceAtLeast(0)) },
                enabled = ready,
                content = {
                    Icon(
                        painter = painterResource(R.drawable.ic_playback_rewind),
                        contentDescription = stringResource(R.string.playback_rewind_10),
                        modifier = Modifier.size(23.dp),
                        tint = recorderDarkGreen
                    )
                }
            )
            RecorderFilledIconButton(
                onClick = toggle,
                modifier = Modifier.size(54.dp),
                enabled = ready,
                shape = CircleShape,
                content = {
                    Icon(
                        painter = painterResource(if (playing) R.drawable.ic_record_pause else R.drawable.ic_record_resume),
                        contentDescription = stringResource(if (playing) R.string.playback_pause else R.string.playback_play),
                        modifier = Modifier.size(24.dp)
                    )
                }
            )
            // Steps forward 10,000 but not past duration, and reuses the rewind icon mirrored
            // horizontally by scaleX = -1.
            RecorderIconButton(
                onClick = { seek((position.toLong() + 10_000).coerceAtMost(duration.toLong())) },
                enabled = ready,
                content = {
                    Icon(
                        painter = painterResource(R.drawable.ic_playback_rewind),
                        contentDescription = stringResource(R.string.playback_forward_10),
                        modifier = Modifier.size(23.dp).graphicsLayer { scaleX = -1f },
                        tint = recorderDarkGreen
                    )
                }
            )
        }
        // The label is the Float's own text, so a speed of 1.5 shows "1.5×" and 1 shows "1.0×".
        RecorderTextButton(
            onClick = changeSpeed,
            modifier = Modifier.align(Alignment.CenterEnd).width(48.dp),
            enabled = ready,
            contentPadding = PaddingValues(0.dp),
            content = { Text("$speed×", fontSize = 13.sp) }
        )
    }
    // The marks section appears only when at least one mark survives filtering.
    if (sanitizedMarks.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(top = 20.dp, bottom = 14.dp), color = recorderOutline)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(
                stringResource(R.string.playback_marks, sanitizedMarks.size),
                color = recorderMuted,
                fontSize = 13.sp
            )
            Text(
                stringResource(R.string.playback_marks_hint),
                color = recorderMuted,
                fontSize = 12.sp
            )
        }
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            sanitizedMarks.forEach { markTime ->
                val active = abs(position - markTime) < 500f
                // Tapping a chip reports the mark through jump rather than seek.
                RecorderTextButton(
                    onClick = { jump(markTime) },
                    enabled = ready,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (active) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.primaryContainer,
                        contentColor = if (active) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onPrimaryContainer
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    content = {
                        Icon(
                            painter = painterResource(R.drawable.ic_playback_mark),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(playbackTime(markTime), fontSize = 13.sp)
                    }
                )
            }
        }
    }
}
