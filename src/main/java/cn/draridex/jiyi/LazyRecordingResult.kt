/*
 * Flattens a RecordingResult into an ordered list of rows for a lazy list, then draws one row at a
 * time, so a long transcript is never laid out as a single block. resultReadingRows emits one
 * header row per section, carrying the title and copy text, followed by item rows. Each item row
 * holds one text chunk, plus its speaker highlights shifted to chunk-local offsets. The composable
 * ResultReadingRow renders a single row: headers round the top corners and the section's last row
 * rounds the bottom, so consecutive rows look like one card. A SourceLocation passed in is moved
 * into the row's chunk coordinates before it reaches the text.
 */
package cn.draridex.jiyi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The text of one section item, as a header copies it.
private fun sectionItemText(item: Pair<String, String>): String = item.second

/** Returns the linear list items rendered by the result reading surface. */
fun resultReadingRows(result: RecordingResult): List<ResultReadingRow> = buildList {
    // Appends one header row and then the item rows for the section. The header copies every
    // item's full text joined by blank lines, and it closes the card itself only when the section
    // has no items.
    fun addSection(key: String, titleRes: Int, items: List<Pair<String, String>>) {
        // Remembers where the header lands, so the item rows added after it can be re-flagged once
        // they are all known.
        val startIndex = size
        add(
            ResultReadingRow(
                key = "$key:header",
                titleRes = titleRes,
                copyText = items.joinToString("\n\n", transform = ::sectionItemText),
                last = items.isEmpty(),
            ),
        )
        // Each item may split into several chunk rows. Only the transcript field gets speaker
        // highlights.
        items.flatMap { (field, text) ->
            // Speaker highlights are independent of chunk boundaries. A cursor keeps each chunk linear instead of
            // scanning every highlight for every chunk.
            val highlights = if (field == "transcript") speakerHighlights(text) else emptyList()
            // The cursor only moves forward, so highlights that end before the current chunk are
            // skipped once and never rescanned.
            var cursor = 0
            longTextChunks(text).map { chunk ->
                val chunkEnd = chunk.start + chunk.text.length
                // A highlight is kept only if it ends after the chunk starts and starts before the
                // chunk ends. Its offsets are clipped into the chunk. For a chunk at 100 with
                // length 50, a highlight at 140..170 becomes 40..50. The cursor stays on it
                // because 170 > 100, so the next chunk at 150 also gets it, as 0..20.
                while (cursor < highlights.size && highlights[cursor].end <= chunk.start) cursor++
                val chunkHighlights = highlights.subList(cursor, highlights.size).asSequence()
                    .takeWhile { it.start < chunkEnd }
                    .map { highlight ->
                        highlight.copy(
                            start = (highlight.start - chunk.start).coerceAtLeast(0),
                            end = (highlight.end - chunk.start).coerceAtMost(chunk.text.length),
                        )
                    }
                    .toList()
                // The key joins section, field and chunk start, which keeps rows distinct when one
                // field yields several chunks.
                ResultReadingRow(
                    key = "$key:$field:${chunk.start}",
                    field = field,
                    chunk = chunk,
                    highlights = chunkHighlights,
                )
            }
        }.forEach(::add)
        // Only the final item row of a section closes the card.
        val sectionItems = subList(startIndex + 1, size)
        // Item rows are created with last unset, so every item row in this section is rewritten
        // here. Only the final one gets last = true.
        sectionItems.indices.forEach { index ->
            set(startIndex + 1 + index, sectionItems[index].copy(last = index == sectionItems.lastIndex))
        }
    }

    // Summary and key points are always added, even when empty. Key points carry a three-character
    // bullet prefix that the renderer compensates for.
    addSection("summary", R.string.summary, listOf("summary" to result.summary))
    addSection("keys", R.string.key_points, result.keyPoints.mapIndexed { index, point -> "key$index" to "•  $point" })
    // Speakers, decisions, personalities and keywords appear only when they have content, so the
    // row count varies per result.
    if (result.speakerSummaries.isNotEmpty()) {
        addSection(
            "speakers",
            R.string.minutes_speakers,
            result.speakerSummaries.mapIndexed { index, item -> "speaker$index" to "${item.speaker}\n${item.summary}" },
        )
    }
    if (result.decisions.isNotEmpty()) {
        addSection("decisions", R.string.minutes_decisions, result.decisions.mapIndexed { index, value -> "decision$index" to value })
    }
    // The keywords section is a header plus a single cloud row. It is not built through
    // addSection, because the cloud renders from the result itself rather than from chunks.
    val visibleKeywordIndices = visibleKeywordIndices(
        keywords = result.keywords,
        transcript = result.transcript,
    )
    if (visibleKeywordIndices.isNotEmpty()) {
        add(
            ResultReadingRow(
                key = "keywords:header",
                titleRes = R.string.minutes_keywords,
                copyText = visibleKeywordIndices.joinToString("\n") { index -> result.keywords[index] },
            ),
        )
        // The cloud row has no chunk and closes the keywords card directly.
        add(ResultReadingRow("keywords:cloud", field = "keywordCloud", last = true))
    }
    // Plain action items are listed only when there are no structured tasks. Both use the same
    // title, so at most one action section appears.
    if (result.tasks.isEmpty() && result.actionItems.isNotEmpty()) {
        addSection("actions", R.string.action_items, result.actionItems.mapIndexed { index, value -> "action$index" to "•  $value" })
    }
    // Each task expands to three consecutive items: task, owner and deadline. The renderer adds
    // labels to the owner and deadline items by field prefix.
    if (result.tasks.isNotEmpty()) {
        addSection(
            "tasks",
            R.string.action_items,
            result.tasks.mapIndexed { index, task ->
                listOf(
                    "task$index" to task.task,
                    "owner$index" to task.owner,
                    "deadline$index" to task.deadline,
                )
            }.flatten(),
        )
    }
    if (result.speakerPersonalities.isNotEmpty()) {
        addSection(
            "personalities",
            R.string.minutes_personality,
            result.speakerPersonalities.mapIndexed { index, item -> "personality$index" to "${item.speaker}\n${item.analysis}" },
        )
    }
    // The transcript is always last. It is the only field whose chunks carry speaker highlights.
    addSection("transcript", R.string.transcript, listOf("transcript" to result.transcript))
}

/** Renders one lazy list item without materialising the complete transcript or list of cards. */
@Composable
fun ResultReadingRow(
    row: ResultReadingRow,
    location: SourceLocation?,
    resetKey: Int,
    highlightSpeakers: Boolean,
    onHighlight: (Boolean) -> Unit,
    result: RecordingResult,
    onSpeakerChange: ((String) -> Unit)? = null,
    translated: Boolean = false,
) {
    val context = LocalContext.current
    // A nonzero title resource marks a header row. Item rows and the keyword cloud leave it zero.
    val header = row.titleRes != 0
    // Top corners round only for headers and bottom corners only for the last row. Stacked rows of
    // a section therefore form one card, and a header with no items rounds all four corners.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(
            topStart = if (header) 20.dp else 0.dp,
            topEnd = if (header) 20.dp else 0.dp,
            bottomStart = if (row.last) 20.dp else 0.dp,
            bottomEnd = if (row.last) 20.dp else 0.dp,
        ),
        color = recorderSurface,
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
            if (header) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val title = stringResource(row.titleRes)
                    Text(
                        title,
                        Modifier.weight(1f),
                        color = recorderDarkGreen,
                        fontWeight = FontWeight.Bold,
                    )
                    // The speaker highlight toggle appears only on the transcript header. Its
                    // state is owned by the caller through highlightSpeakers and onHighlight.
                    if (row.titleRes == R.string.transcript) {
                        RecorderIconToggleButton(highlightSpeakers, onHighlight) {
                            Icon(
                                painterResource(R.drawable.ic_highlighter),
                                stringResource(R.string.highlight_speakers),
                                tint = if (highlightSpeakers) adaptiveColor(Color(0xFFDF9A00)) else recorderDarkGreen,
                            )
                        }
                    }
                    // Disabled when the section has nothing but whitespace to copy.
                    RecorderIconButton(
                        enabled = row.copyText.isNotBlank(),
                        onClick = {
                            val copiedText = when {
                                // The label attached to copied text depends on the row: the
                                // transcript gets the transcript notice, a translated view gets
                                // the translation notice, and everything else uses the
                                // context-based default.
                                row.titleRes == R.string.transcript -> labeledAiText(
                                    row.copyText,
                                    context.getString(R.string.aigc_transcript_notice),
                                )
                                translated -> labeledAiText(
                                    row.copyText,
                                    context.getString(R.string.aigc_translation_notice),
                                )
                                else -> context.labeledAiText(row.copyText)
                            }
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(title, copiedText))
                            TopToast.show(context.getString(R.string.message_copied))
                        },
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_message_copy),
                            "$title · ${stringResource(R.string.message_copy)}",
                        )
                    }
                }
                // Every header shows a notice under its title. It is the transcript notice for the
                // transcript and the generated label for all other sections.
                Text(
                    stringResource(
                        if (row.titleRes == R.string.transcript) R.string.aigc_transcript_notice
                        else R.string.aigc_generated_label,
                    ),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (row.titleRes == R.string.minutes_personality) {
                    // Scope notice shown under the personality section title.
                    Text(
                        stringResource(R.string.minutes_personality_scope),
                        color = recorderMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else if (row.field == "keywordCloud") {
                // The cloud is drawn from the whole keyword list and transcript, not from row
                // data. The location is passed through unshifted.
                KeywordCloud(
                    keywords = result.keywords,
                    transcript = result.transcript,
                    location = location,
                )
            } else {
                // The 3 matches the "•  " prefix that resultReadingRows puts before key points and
                // action items. "keywordCloud" also starts with "key", but that row is handled by
                // the branch above.
                val checklistIndent = if (
                    row.field.startsWith("key") || row.field.startsWith("action")
                ) 3 else 0
                // A location applies only to the row with the same field. Its offsets get the
                // prefix added and the chunk start subtracted, then are clipped to the chunk.
                // Example: a key-point match at 10..15 in a chunk starting at 0 becomes 13..18. A
                // transcript match at 190..210 in a chunk starting at 200 becomes 0..10.
                val rowLocation = location
                    ?.takeIf { it.field == row.field }
                    ?.let { match ->
                        val chunkStart = row.chunk!!.start
                        val shiftedStart = (match.start + checklistIndent - chunkStart).coerceAtLeast(0)
                        val shiftedEnd = (match.end + checklistIndent - chunkStart).coerceAtMost(row.chunk.text.length)
                        // If the match lies wholly outside this chunk, the clipped range is empty
                        // and the row shows no location.
                        if (shiftedStart < shiftedEnd) {
                            match.copy(start = shiftedStart, end = shiftedEnd)
                        } else {
                            null
                        }
                    }
                // Keyed by resetKey so the selection state restarts whenever the key changes.
                key(resetKey) {
                    // Text copied from transcript rows carries the transcript notice.
                    AigcSelection(
                        transcript = row.field == "transcript",
                        translated = translated,
                    ) {
                        Column {
                            // Owner and deadline items get a muted label above their value.
                            if (row.field.startsWith("owner")) {
                                Text(stringResource(R.string.minutes_owner), color = recorderMuted)
                            }
                            if (row.field.startsWith("deadline")) {
                                Text(stringResource(R.string.minutes_deadline), color = recorderMuted)
                            }
                            if (row.field.startsWith("personality")) {
                                PersonalityReadingText(row, rowLocation)
                            } else {
                                // Speaker highlighting, the precomputed highlight ranges and
                                // speaker changes are active only on transcript rows.
                                SourceText(
                                    text = row.chunk!!.text,
                                    location = rowLocation,
                                    highlightSpeakers = highlightSpeakers && row.field == "transcript",
                                    preparedHighlights = row.highlights,
                                    onSpeakerChange = onSpeakerChange.takeIf { row.field == "transcript" },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The spacer sits outside the Surface, leaving a gap beneath each finished card before the
    // next section's header.
    if (row.last) Spacer(Modifier.height(14.dp))
}
