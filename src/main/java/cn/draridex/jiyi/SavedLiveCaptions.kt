/*
 * Loads the live captions saved for a recording and shows a review button only when there are any.
 * SavedLiveCaptionButton reads the journal on the IO dispatcher and wraps the segments in a
 * snapshot marked complete. LiveCaptionReviewButton holds the open flag for a full-screen dialog.
 * That dialog tells RecorderFeedback when it opens and closes, and it renders a header and the
 * caption panel.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SavedLiveCaptionButton(audioPath: String) {
    // Keyed on audioPath, so a new path starts from an empty list and the button stays hidden
    // until that path's captions are read.
    val snapshot = remember(audioPath) { mutableStateOf<List<LiveSegment>>(emptyList()) }
    // This relaunches when the path changes, which cancels a read still running for the old path.
    LaunchedEffect(audioPath) {
        snapshot.value =
            withContext(Dispatchers.IO) { LiveCaptionJournal.read(audioPath) }
    }
    // An empty journal, or one not read yet, shows nothing.
    if (snapshot.value.isNotEmpty()) {
        LiveCaptionReviewButton(
            LiveCaptionSnapshot(
                segments = snapshot.value,
                status = "complete"
            )
        )
    }
}

@Composable
fun LiveCaptionReviewButton(snapshot: LiveCaptionSnapshot) {
    val open = remember { mutableStateOf(false) }
    RecorderActionButton(
        text = stringResource(id = R.string.live_review),
        onClick = { open.value = true }
    )
    if (open.value) {
        Dialog(
            onDismissRequest = { open.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Runs once each time the dialog appears, so every dialogOpened is paired with
            // dialogClosed when the dialog leaves composition.
            DisposableEffect(Unit) {
                RecorderFeedback.dialogOpened()
                onDispose { RecorderFeedback.dialogClosed() }
            }
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = recorderPale
            ) {
                LiveCaptionReviewContent(
                    snapshot = snapshot,
                    onDismiss = { open.value = false }
                )
            }
        }
    }
}

/** The saved captions in full, under a header whose back button closes the review. */
@Composable
private fun LiveCaptionReviewContent(snapshot: LiveCaptionSnapshot, onDismiss: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        RecorderPageHeader(stringResource(R.string.live_review), onDismiss)
        // The review shows no paused state and no marks.
        LiveCaptionPanel(snapshot, paused = false, marks = emptyList(), modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp))
    }
}
