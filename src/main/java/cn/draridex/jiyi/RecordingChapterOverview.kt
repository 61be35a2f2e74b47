/*
 * Turns recording offsets into display times and draws the top bar of a chapter page. chapterClock
 * adds an offset to the recording's start instant and formats it in the recording's own time zone,
 * or falls back to the plain offset when no start is known. ChapterPageHeader lays out a back
 * button, a title and one action icon in a single row.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

// Without a known start time, shows the offset itself instead of a wall-clock time.
fun chapterClock(recording: ChapterRecording, offsetMs: Long, seconds: Boolean = false): String =
    if (recording.startedAt <= 0L) recordingTime(offsetMs)
    else DateFormat.getTimeInstance(if (seconds) DateFormat.MEDIUM else DateFormat.SHORT).apply {
        // The recording's zone is set on the formatter, so times read as they did where recorded
        // rather than in the device zone; an offset of 90000 shows the clock time 90 s after
        // startedAt, with seconds only when MEDIUM is chosen.
        timeZone = TimeZone.getTimeZone(recording.timeZoneId)
    }.format(Date(recording.startedAt + offsetMs))

@Composable
fun ChapterPageHeader(title: String, onBack: () -> Unit, onAction: () -> Unit, actionRes: Int) {
    Surface(color = recorderSurface, shadowElevation = 1.dp) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(stringResource(R.string.account_back), inTopBar = true, onClick = onBack)
            // Weight 1 lets the title take all spare width, which pushes the action icon to the
            // row's end.
            Text(
                title,
                Modifier.weight(1f).padding(vertical = 10.dp),
                color = recorderInk,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            // The icon is always the same drawable; actionRes only sets its content description.
            RecorderIconButton(onClick = onAction) {
                Icon(
                    painterResource(R.drawable.ic_record_more),
                    stringResource(actionRes),
                    tint = recorderMuted
                )
            }
        }
    }
}
