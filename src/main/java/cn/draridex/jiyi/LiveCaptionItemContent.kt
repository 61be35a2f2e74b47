/*
 * Draws one caption card as a padded column: a header row with the start time on the left and a
 * status label on the right, then the translation, the original text and a translation status
 * note. Each part is shown or hidden by the flags passed in. Only showOriginal is read as state,
 * so toggling it recomposes the card; the other inputs are fixed vals for each instance.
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

/**
 * translated is decided by LiveCaptionItem and is true only when translation mode is on and a
 * distinct translation exists. showTranslation alone still drives the status notes below.
 */
internal class LiveCaptionItemContent(
    private val translated: Boolean,
    private val segment: LiveSegment,
    private val showTranslation: Boolean,
    private val time: String,
    private val marked: Boolean,
    private val showOriginal: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    time,
                    color = recorderInk.copy(alpha = 0.45f),
                    fontSize = 11.sp
                )
                // A mark takes precedence over recognition state: a marked segment shows the dot
                // and mark label whether or not it is final.
                Text(
                    text = if (marked) {
                        "\u25CF " + stringResource(R.string.recording_mark)
                    } else {
                        // Unmarked segments show the confirmed label once segment.final is true,
                        // and the recognizing label before that.
                        stringResource(
                            if (segment.final) {
                                R.string.live_confirmed
                            } else {
                                R.string.live_recognizing
                            }
                        )
                    },
                    color = recorderDarkGreen.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
            }
            // The translation leads in large type only when translated is true; otherwise nothing
            // takes its place.
            if (translated) {
                Text(
                    segment.translation,
                    color = recorderInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 26.sp
                )
            }
            // The original always shows when there is no distinct translation; under a translation
            // it appears only while showOriginal is true, shrunk to 13sp.
            if (!translated || showOriginal.value) {
                // Alpha is full only for an untranslated final segment; non-final text and an
                // original under a translation are dimmed to 0.6.
                Text(
                    segment.text,
                    color = recorderInk.copy(alpha = if (!translated && segment.final) 1f else 0.6f),
                    fontSize = if (translated) 13.sp else 17.sp,
                    lineHeight = (if (translated) 20.sp else 26.sp)
                )
            }
            // Pending and failed statuses add a small note whenever translation mode is on, even
            // when translated is true.
            if (showTranslation && segment.translationStatus in listOf("pending", "failed")) {
                Text(
                    text = stringResource(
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
            // A final segment with status none and a blank translation gets a note that the
            // original comes first; the isBlank check keeps this note off once translated text is
            // present.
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
