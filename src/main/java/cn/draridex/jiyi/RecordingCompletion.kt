/*
 * Provides two Compose pieces for finishing a recording: one lets the user name it and checks the
 * name remotely before keeping it, and one asks whether to upload a pending recording for
 * transcription and with which recipe. The name input keeps the shown name, an edit draft, an
 * error string resource id and a busy flag in remembered state. Saving runs the remote review in a
 * coroutine and commits the name only when the review returns zero. The confirmation reads the
 * model's pending list and shows a dialog only while an account session exists and an item awaits
 * confirmation.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun RecordingNameInput(
    title: String? = null,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onSave: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on title, so a new title resets the name; with a null title the stored draft name is
    // read instead.
    var name by remember(title) {
        mutableStateOf(title ?: RecordingNameDraft.read(context))
    }
    var editing by remember { mutableStateOf(false) }
    // Remembered once; openEditor copies name into it each time the dialog opens, so text from a
    // cancelled edit does not come back.
    var draft by remember { mutableStateOf(name) }
    // Holds a string resource id that supportingText passes to stringResource; 0 means no error.
    var saveError by remember { mutableIntStateOf(0) }
    // True while the remote review runs; it blocks dismissal, typing and both buttons so only one
    // save can be in flight.
    var reviewing by remember { mutableStateOf(false) }
    val openEditor = {
        draft = name
        saveError = 0
        editing = true
    }
    // A blank name such as "  " shows the add-name prompt instead of empty text.
    val displayName = name.ifBlank { stringResource(R.string.recording_add_name) }

    // Compact mode is a single-line clickable row tinted onSurfaceVariant; otherwise a neutral
    // text button allows two lines before ellipsis.
    if (compact) {
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        Row(
            modifier = modifier.clickable(role = Role.Button, onClick = openEditor),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                painterResource(R.drawable.ic_chat_new),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = color,
            )
            Text(
                displayName,
                color = color,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    } else {
        RecorderTextButton(
            onClick = openEditor,
            modifier = modifier,
            contentPadding = PaddingValues(0.dp),
            role = RecorderActionRole.NEUTRAL,
        ) {
            Icon(painterResource(R.drawable.ic_chat_new), contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                displayName,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }

    if (editing) {
        // Outside taps and back presses are ignored while reviewing, so the dialog cannot close
        // under a running save.
        RecorderAlertDialog(
            onDismissRequest = { if (!reviewing) editing = false },
            title = { Text(stringResource(R.string.recording_name)) },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { value ->
                        // Keep at most 20 code points without splitting surrogate pairs
                        val count = value.codePointCount(0, value.length).coerceAtMost(20)
                        draft = value.substring(0, value.offsetByCodePoints(0, count))
                        saveError = 0
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !reviewing,
                    isError = saveError != 0,
                    supportingText = {
                        if (saveError != 0) Text(stringResource(saveError))
                    },
                    singleLine = true,
                )
            },
            confirmButton = {
                RecorderTextButton(
                    enabled = !reviewing,
                    onClick = {
                        val saved = draft.trim()
                        if (reviewing) return@RecorderTextButton
                        reviewing = true
                        scope.launch {
                            // The draft was trimmed before the guard, so " Meeting " is reviewed
                            // and stored as "Meeting".
                            try {
                                // The review result is 0 to accept or a string resource id to show
                                // as the field's error.
                                saveError = SavedContentReview.reviewRemote(
                                    context,
                                    "recording_name",
                                    saved,
                                )
                                // On rejection the dialog stays open with the error and the shown
                                // name is unchanged.
                                if (saveError != 0) return@launch
                                // A caller-supplied onSave takes precedence; without one the name
                                // is written as the draft that the initial state reads back when
                                // no title is given.
                                if (onSave != null) onSave.invoke(saved) else RecordingNameDraft.save(context, saved)
                                name = saved
                                editing = false
                            } finally {
                                // Runs even if the review throws or the coroutine is cancelled, so
                                // the controls are always re-enabled.
                                reviewing = false
                            }
                        }
                    },
                ) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                RecorderTextButton(enabled = !reviewing, onClick = { editing = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

@Composable
fun TranscriptionConfirmation(
    model: RecorderViewModel,
    onConfirmed: (String) -> Unit = {},
) {
    val pending by model.pending.collectAsState()
    val context = LocalContext.current
    // Without a signed-in session nothing is shown, even if items are waiting.
    if (AccountSession.read(context) == null) return
    // Only one dialog at a time, for the first item in list order that has confirmationPending
    // set.
    val item = pending.firstOrNull { it.confirmationPending } ?: return
    // Keyed on item.path so moving to another item resets the picker to that item's own recipe.
    var recipe by remember(item.path) { mutableStateOf(item.recipe) }
    // Dismissing counts as declining. Confirming calls configurePending before
    // decideTranscription(true), so the picked recipe is set on the item before it is accepted,
    // then hands the path to onConfirmed.
    RecorderAlertDialog(
        onDismissRequest = { model.decideTranscription(item, false) },
        title = { Text(stringResource(R.string.transcription_confirm_title)) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Uses the custom subtitle when it is non-blank, otherwise a display name derived
                // from the file name.
                Text(stringResource(R.string.transcription_confirm_body, item.customSubtitle.ifBlank { recordingDisplayName(item.name) }))
                RecipePicker(recipe, NotebookPreferences(context).projects()) { recipe = it }
            }
        },
        confirmButton = {
            RecorderTextButton(
                onClick = {
                    model.configurePending(item, recipe)
                    model.decideTranscription(item, true)
                    onConfirmed(item.path)
                },
            ) { Text(stringResource(R.string.upload)) }
        },
        dismissButton = {
            RecorderTextButton(onClick = { model.decideTranscription(item, false) }) { Text(stringResource(R.string.cancel)) }
        },
    )
}
