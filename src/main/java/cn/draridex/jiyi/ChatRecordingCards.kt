/*
 * Builds chat recording cards from history records and shows them in a paged list grouped by day.
 * recordingCards filters the records by mode and by a JSON list of per-record highlights, sorts
 * them and picks a short text for each card. ChatRecordingCards then shows those cards under date
 * headings. Tapping a card's body calls onOpen, and its analysis button calls onAnalyze.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.Date

import org.json.JSONArray

internal fun recordingCards(
  records: List<HistoryRecord>,
  mode: String,
  highlights: JSONArray?,
): List<ChatRecordingCard> {
  // Only the modes "all" and "matching" produce cards; any other mode string returns an empty
  // list.
  if (mode != "all" && mode != "matching") {
    return emptyList()
  }
  // With Kotlin's toMap, a recordId that appears twice keeps its last highlight.
  val highlightByRecordId = highlights.toObjectList { it.optString("recordId") to it.optString("highlight") }.toMap()
  // In "matching" mode, records without a non-blank highlight are dropped. The rest are ordered
  // newest noteRecordingTime first, with equal times ordered by ascending id.
  return records
    .filter { mode == "all" || highlightByRecordId[it.id].isNullOrBlank().not() }
    .sortedWith(compareByDescending<HistoryRecord> { it.noteRecordingTime }.thenBy { it.id })
    .map { record ->
      val source = highlightByRecordId[record.id]?.takeIf { it.isNotBlank() }
        ?: record.result.summary.ifBlank { record.result.transcript }.trim().lineSequence().firstOrNull().orEmpty()
      // The card text is capped at 240 characters.
      ChatRecordingCard(record.id, record.name, record.noteRecordingTime, source.take(240))
    }
}

@Composable
internal fun ChatRecordingCards(
  cards: List<ChatRecordingCard>,
  busy: Boolean,
  onOpen: (ChatRecordingCard) -> Unit,
  onAnalyze: (ChatRecordingCard) -> Unit,
) {
  // Starts by showing 6 cards and resets to 6 whenever a different cards list arrives.
  var visible by remember(cards) { mutableIntStateOf(6) }
  val context = LocalContext.current
  val dateFormat = android.text.format.DateFormat.getLongDateFormat(context)
  val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
  // Only the visible cards are grouped by their long-date label. groupBy keeps first-appearance
  // order, so the sections follow the list order.
  val grouped = cards.take(visible).groupBy { dateFormat.format(Date(it.createdAt)) }
  Column(
    Modifier
      .fillMaxWidth()
      .padding(top = 6.dp, bottom = 8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    grouped.forEach { (dateLabel, sectionCards) ->
      Text(dateLabel, color = recorderMuted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 4.dp, top = 4.dp))
      sectionCards.forEach { card ->
        Column(
          Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
        ) {
          // Only this upper area opens the card, so the analysis button below doesn't also trigger
          // onOpen.
          Column(
            Modifier.fillMaxWidth().clickable { onOpen(card) }.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
          ) {
            Text(card.title, color = recorderInk, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(timeFormat.format(Date(card.createdAt)), color = recorderMuted, style = MaterialTheme.typography.labelMedium)
            // A blank highlight leaves no empty line; a long one is cut to two lines with an
            // ellipsis.
            if (card.highlight.isNotBlank()) {
              Text(card.highlight, color = recorderMuted, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
          }
          Row(Modifier.align(Alignment.End).padding(end = 6.dp, bottom = 3.dp)) {
            // The spoken description names the recording's title, because the visible button text
            // is the same on every card.
            val label = stringResource(R.string.qa_recording_analysis_question, card.title)
            RecorderTextButton(
              { onAnalyze(card) },
              Modifier.semantics { contentDescription = label },
              !busy,
            ) {
              Text(stringResource(R.string.qa_one_recording_analysis_button))
            }
          }
        }
      }
    }
    // Each tap adds 12 cards. With 20 cards the count goes 6, then 18, then 30, and the button
    // disappears once all cards fit.
    if (cards.size > visible) {
      RecorderTextButton({ visible += 12 }) { Text(stringResource(R.string.qa_show_more_recordings)) }
    }
  }
}
