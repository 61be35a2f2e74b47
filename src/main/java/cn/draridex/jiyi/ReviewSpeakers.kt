/*
 * Shows the speaker-review list for a recording. Each speaker label in the draft becomes a row
 * that opens rename editing, and each row has a button that plays a short clip of that speaker.
 * Raw labels from the record's result are grouped under the identity of their reviewed label, and
 * a preview range for each group is computed off the main thread. Choosing a preview builds a
 * RecordingPlayer, which effects prepare, start once ready, poll while playing and release when
 * the selection changes or the list leaves composition. Stopping the lifecycle, disabling the list
 * or a player error clears the selection.
 */
package cn.draridex.jiyi

import android.media.AudioManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

@Composable
fun ReviewSpeakers(
  record: HistoryRecord,
  draft: RecordingResult,
  renames: List<SpeakerRename>,
  remembered: Set<String>,
  enabled: Boolean,
  onEdit: (String) -> Unit,
) {
  val labels = remember(draft) { speakerLabels(draft) }
  // Returns before any grouping, state or effects are set up when the draft has no speaker labels.
  if (labels.isEmpty()) return
  val sourcesByLabel = remember(record.result, renames) {
    buildMap<String?, MutableList<String>> {
      speakerLabels(record.result).forEach { rawLabel ->
        val current = reviewedSpeakerLabel(rawLabel, renames)
        // Raw labels whose reviewed labels give the same speakerReferenceIdentity share one list,
        // so one row's preview and remembered check cover all of them.
        getOrPut(speakerReferenceIdentity(current)) { mutableListOf() } += rawLabel
      }
    }
  }
  // Restart with an empty preview map whenever the record or label grouping changes.
  val previewRanges by key(record, sourcesByLabel) {
    produceState<Map<String?, SpeakerPreviewRange?>>(
      initialValue = emptyMap(),
      key1 = record,
      key2 = sourcesByLabel,
    ) {
      value = withContext(Dispatchers.Default) {
        val preview = SpeakerPreviewIndex(record)
        sourcesByLabel.mapValues { (_, labels) -> preview.range(labels) }
      }
    }
  }
  val context = LocalContext.current
  val audioManager = context.getSystemService(AudioManager::class.java)
  // Holds the selected row label and its range, with null meaning no preview. It is keyed on
  // record.id, so opening another record drops the selection.
  var previewLabel by remember(record.id) { mutableStateOf<Pair<String, SpeakerPreviewRange>?>(null) }
  // A new player is built for every selection. With audioStartMs 1000 and a range of 2000..5000,
  // it starts at 3000 and runs for 3000 ms.
  val player = remember(record.audioPath, previewLabel) {
    previewLabel?.let { (_, preview) ->
      RecordingPlayer(
        audioPath = record.audioPath,
        audioManager = audioManager!!,
        startMs = record.audioStartMs + preview.startMs,
        durationMs = preview.endMs - preview.startMs,
      )
    }
  }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // When the player changes, onDispose releases the previous one, so at most one player stays
  // prepared. ON_STOP clears the selection, which turns the player into null and releases it.
  DisposableEffect(player, lifecycle) {
    player?.prepare()
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP) previewLabel = null
    }
    lifecycle.addObserver(observer)
    onDispose {
      lifecycle.removeObserver(observer)
      player?.release()
    }
  }
  // Restarts when the player or its ready value changes. Playback begins only after preparation
  // reports ready.
  LaunchedEffect(player, player?.ready) {
    if (player?.ready == true) player.play()
  }
  LaunchedEffect(player, player?.playing) {
    // Refreshes the position every 80 ms until playing turns false or the effect restarts.
    while (player?.playing == true) {
      player.refreshPosition()
      delay(80)
    }
  }
  LaunchedEffect(enabled) {
    if (!enabled) previewLabel = null
  }
  // The error value is passed to getString as a resource id. 0 means no error, so nothing is
  // reported.
  val previewError = player?.error ?: 0
  LaunchedEffect(previewError) {
    if (previewError != 0) {
      previewLabel = null
      RecorderFeedback.show(
        RecorderFailure(
          owner = "speaker-preview",
          detail = context.getString(previewError),
          summary = context.getString(R.string.playback_play_failed),
        ),
      )
    }
  }
  LazyColumn(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(max = 230.dp),
  ) {
    item(key = "speaker-heading") {
      Text(
        text = stringResource(R.string.speaker_rename_title),
        color = recorderMuted,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 10.dp, vertical = 8.dp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
    }
    itemsIndexed(labels, key = { _, label -> "speaker:$label" }, contentType = { _, _ -> "speaker" }) {
        _,
        label,
        ->
      val identity = remember(label) { speakerReferenceIdentity(label) }
      val sources = sourcesByLabel[identity].orEmpty()
      val preview = previewRanges[identity]
      // A seek also counts as playing, so the button keeps offering stop while the player seeks.
      val isPlaying = previewLabel?.first == label && (player?.playing == true || player?.seeking == true)
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 52.dp)
          .clickable(enabled) {
            // Tapping a row stops any preview before handing the label to the editor.
            previewLabel = null
            onEdit(label)
          },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(
          modifier = Modifier
            .weight(1f)
            .padding(horizontal = 10.dp, vertical = 12.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text(text = label, color = recorderDarkGreen)
          if (sources.any { speakerReferenceIdentity(it) in remembered }) {
            Text(
              text = stringResource(R.string.speaker_remember_pending),
              color = recorderMuted,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        // Enabled only when a range was found for this label and the audio file exists. A click
        // stops a playing preview, or replays from 0 when this label's player is ready but idle.
        // Otherwise it selects this label's range.
        RecorderTextButton(
          enabled = enabled && preview != null && File(record.audioPath).isFile,
          onClick = {
            if (isPlaying) previewLabel = null
            else if (previewLabel?.first == label && player?.ready == true) player.seek(0, true)
            else previewLabel = preview?.let { label to it }
          },
        ) {
          Text(stringResource(if (isPlaying) R.string.speaker_preview_stop else R.string.speaker_preview))
        }
      }
    }
  }
}
