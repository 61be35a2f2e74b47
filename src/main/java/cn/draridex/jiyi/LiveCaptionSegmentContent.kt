/*
 * Lays out the body of one live caption card: a header with the segment's start time and a status
 * label, then the translation and/or source text, then optional notes about translation progress.
 * The caller computes the translated flag. The showOriginal state is read here, so toggling it
 * recomposes the card to show or hide the source under a translation.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LiveCaptionSegmentContent(
    private val translated: Boolean,
    private val segment: LiveSegment,
    private val showSource: Boolean,
    private val showTranslation: Boolean,
    private val marks: List<Long>,
    private val showOriginal: MutableState<Boolean>,
) {

    @Composable
    fun invoke() {

        val segment = segment
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = recordingTime(segment.startMs),
                    color = recorderInk.copy(alpha = 0.45f),
                    fontSize = 11.sp
                )
                // A mark belongs to this segment if it falls inside it or up to one second after its end.
                val segmentStatus =
                    if (marks.any { markMs -> markMs <= segment.endMs + 1_000 && segment.startMs <= markMs }) {
                        "● ${stringResource(R.string.recording_mark)}"
                    } else {
                        // Reached only when no mark matches. For example, for a segment spanning
                        // 5000 to 8000 ms, a mark at 9100 ms leads here, while a mark at 8900 ms
                        // shows the mark label instead.
                        stringResource(if (segment.final) R.string.live_confirmed else R.string.live_recognizing)
                    }
                Text(
                    text = segmentStatus,
                    color = recorderDarkGreen.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
            }
            val translated = translated
            if (translated) {
                Text(
                    segment.translation,
                    color = recorderInk,
                    fontSize = 17.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The source text is always shown when there is no translation. Under a translation it
            // appears only if source display is enabled and showOriginal is on, and then it is
            // drawn smaller and dimmed.
            if (!translated || (showSource && showOriginal.value)) {
                // The alpha is 1 only for finalized text with no translation, so interim
                // recognition and secondary source text both read as dimmed.
                Text(
                    segment.text,
                    color = recorderInk.copy(alpha = if (!translated && segment.final) 1f else 0.6f),
                    fontSize = if (translated) 13.sp else 17.sp,
                    lineHeight = if (translated) 20.sp else 26.sp
                )
            }
            // Progress notes depend on the exact status strings pending and failed, and any other
            // status adds nothing here.
            if (showTranslation && listOf("pending", "failed").contains(segment.translationStatus)) {
                Text(
                    stringResource(
                        if (segment.translationStatus == "pending") {
                            R.string.live_translating
                        } else {
                            R.string.live_translation_failed
                        }
                    ),
                    color = recorderInk.copy(alpha = 0.45f),
                    fontSize = 11.sp
                )
            }
            // Flags a finalized segment with no translation yet, so the user knows the source is
            // shown in place of a translation.
            if (showTranslation && segment.final && segment.translationStatus == "none" && segment.translation.isBlank()) {
                Text(
                    stringResource(R.string.live_original_before_translation),
                    color = recorderInk.copy(alpha = 0.45f),
                    fontSize = 11.sp
                )
            }
        }
    }
}
