/*
 * Shows a recording's subtitle as tappable text with an edit icon, and swaps it for an inline
 * multi-line field while editing. The editing flag and the draft survive recreation and are keyed
 * by id, so a different id starts with fresh state. Saving collapses whitespace, requires 1 to 20
 * code points, runs a remote content review in a coroutine, then passes the cleaned text to onSave
 * and closes only when that returns true. A review error, a failed save or the length rule decides
 * the hint line, and typing clears the first two.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun EditableRecordingSubtitle(
    id: String,
    title: String,
    modifier: Modifier = Modifier,
    onSave: (String) -> Boolean,
) {
    // Because id is a key, a new id discards both the open state and the draft instead of carrying
    // another recording's edit over.
    var editing by rememberSaveable(id) { mutableStateOf(false) }
    var draft by rememberSaveable(id, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(title, selection = TextRange(title.length)))
    }
    // These three use plain remember, so a configuration change drops any error message and the
    // in-flight flag while editing and the draft persist.
    var saveFailed by remember { mutableStateOf(false) }
    var reviewRes by remember { mutableIntStateOf(0) }
    var reviewing by remember { mutableStateOf(false) }
    var reviewJob by remember { mutableStateOf<Job?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val editTitleDescription = stringResource(R.string.edit_audio_title)
    val saved = stringResource(R.string.account_saved)
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    // Runs of spaces, tabs or newlines become one space and the ends are trimmed, so "  a\n  b "
    // becomes "a b".
    val clean = draft.text.replace(Regex("\\s+"), " ").trim()
    // Code points rather than chars, so an emoji stored as a surrogate pair counts as 1 toward the
    // 20 limit, not 2.
    val count = clean.codePointCount(0, clean.length)
    val editorStyle = MaterialTheme.typography.bodyLarge.copy(
        color = recorderInk,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        fontWeight = FontWeight.Bold,
    )

    // Back, Cancel and a successful save all end here, so every exit clears the error flags and
    // drops focus and keyboard together.
    fun closeEditor() {
        reviewJob?.cancel()
        reviewJob = null
        editing = false
        saveFailed = false
        reviewRes = 0
        reviewing = false
        focusManager.clearFocus()
        keyboard?.hide()
    }

    BackHandler(enabled = editing) { closeEditor() }

    fun save() {
        // The keyboard Done action cannot be disabled the way the button is, so this guard stops
        // repeated Done presses from starting a second review while one is running.
        if (count !in 1..20 || reviewing) return
        reviewing = true
        // The coroutine belongs to this composition, so leaving the screen cancels it and the
        // finally block still runs.
        reviewJob = scope.launch {
            try {
                val error = SavedContentReview.reviewRemote(
                    context,
                    "recording_subtitle",
                    clean,
                )
                // A non-zero code is kept for the hint line and onSave is skipped, so the editor
                // stays open with the draft unchanged.
                reviewRes = error
                if (error == 0) {
                    if (onSave(clean)) {
                        closeEditor()
                        TopToast.show(saved)
                    } else {
                        // Save rejected by the caller: the editor stays open so the text can be
                        // retried or edited.
                        saveFailed = true
                    }
                }
            } finally {
                // Runs on success, failure, exception or cancellation, which re-enables the Save
                // button.
                reviewing = false
            }
        }
    }

    // Opening reseeds the draft from the current title with the cursor at the end, discarding any
    // stale draft; if already editing, only focus and keyboard are requested again, because the
    // LaunchedEffect below will not rerun.
    fun openEditor() {
        if (!editing) {
            draft = TextFieldValue(title, selection = TextRange(title.length))
            saveFailed = false
            editing = true
        } else {
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (editing) {
                // The Unit key means this runs once each time the field enters composition, not on
                // every recomposition.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                    keyboard?.show()
                }
                // Editing clears both error flags, so the hint falls back to the length rule until
                // the next save.
                BasicTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        saveFailed = false
                        reviewRes = 0
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .semantics {
                            contentDescription = editTitleDescription
                        },
                    enabled = true,
                    singleLine = false,
                    maxLines = 4,
                    textStyle = editorStyle,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    cursorBrush = SolidColor(recorderDarkGreen),
                )
            } else {
                // A blank title shows the add-subtitle prompt in the muted color; tapping it opens
                // the editor like the icon does.
                Text(
                    text = title.ifBlank { stringResource(R.string.recording_add_subtitle) },
                    style = editorStyle.copy(
                        color = if (title.isBlank()) recorderMuted else recorderInk,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClickLabel = editTitleDescription, onClick = ::openEditor),
                )
            }
            RecorderIconButton(
                onClick = ::openEditor,
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chat_new),
                    contentDescription = editTitleDescription,
                    tint = recorderDarkGreen,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        if (editing) {
            val message = when {
                // Priority is review error, then save failure, then the live count rule.
                reviewRes != 0 -> stringResource(reviewRes)
                saveFailed -> stringResource(R.string.title_save_failed)
                else -> stringResource(R.string.record_subtitle_rule, count)
            }
            // Example: 21 code points makes this false, so the hint turns to the error color and
            // Save is disabled; 0 code points does the same.
            val isValid = count in 1..20
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = if (reviewRes != 0 || saveFailed || !isValid) MaterialTheme.colorScheme.error else recorderMuted,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RecorderButton(::save, enabled = isValid && !reviewing) { Text(stringResource(R.string.save_title)) }
                RecorderTextButton(::closeEditor, role = RecorderActionRole.NEUTRAL) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}
