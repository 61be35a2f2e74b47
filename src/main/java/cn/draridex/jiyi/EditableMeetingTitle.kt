package cn.draridex.jiyi

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Shows the meeting title on one line and switches to an inline single-line editor when the title
 * or the edit icon is tapped. Before edit mode closes, a save must pass three checks in this
 * order: the remote content review, isNameTaken, then the caller's onSave. If onSave returns
 * false, the editor stays open and shows a failure message. The parent can end editing by changing
 * dismissRequest.
 */
@Composable
internal fun EditableMeetingTitle(
    id: String,
    title: String,
    dismissRequest: Int = 0,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    isNameTaken: (String) -> Boolean = { false },
    onSave: (String) -> Boolean
) {
    // These three values are keyed by id, so switching to another meeting starts with fresh state.
    // They survive configuration changes, while the error flags below do not.
    var editing by rememberSaveable(id) { mutableStateOf(false) }
    // draft always mirrors input.text. Validation and saving read draft, while input also carries
    // the cursor.
    var draft by rememberSaveable(id) { mutableStateOf(title) }
    // The cursor starts at the end of the text. For example, the title "Weekly" gives selection
    // 6..6.
    var input by rememberSaveable(id, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(title, TextRange(title.length)))
    }
    // duplicate, failed and reviewError describe the last save attempt. reviewing blocks a second
    // save while one is in flight and disables Done. A reviewError of 0 means no review error; any
    // other value is used as a string resource id for the message.
    var duplicate by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var reviewing by remember { mutableStateOf(false) }
    var reviewError by remember { mutableIntStateOf(0) }
    var saveJob by remember { mutableStateOf<Job?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    // Validity is checked on the trimmed text. "  ab " counts as 2 characters, an all-space draft
    // is invalid, and so is a 101-character one.
    val valid = draft.trim().length in 1..100
    val saved = stringResource(R.string.account_saved)
    // Leaves edit mode and drops the draft, every error flag, focus and the keyboard. input is not
    // restored here, because beginEdit rebuilds it on the next entry.
    fun reset() {
        saveJob?.cancel()
        saveJob = null
        editing = false
        draft = title
        failed = false
        duplicate = false
        reviewError = 0
        reviewing = false
        focusManager.clearFocus()
        keyboard?.hide()
    }
    // The first call seeds the editor from the current title. While already editing, it only moves
    // the cursor to the end, refocuses the field and shows the keyboard again.
    fun beginEdit() {
        if (!editing) {
            draft = title
            duplicate = false
            input = TextFieldValue(title, TextRange(title.length))
            editing = true
            failed = false
        } else {
            input = input.copy(selection = TextRange(input.text.length))
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
    fun save() {
        // reviewing is set before the coroutine starts, so a quick second tap on Done returns
        // here. Every early return inside the coroutine still clears the flag in finally.
        if (!valid || reviewing) return
        val name = draft.trim()
        reviewing = true
        saveJob = scope.launch {
            try {
                // The trimmed name is reviewed first. A nonzero result is stored for display and
                // stops the save before the duplicate check.
                val error = SavedContentReview.reviewRemote(context, "meeting_title", name)
                ensureActive()
                reviewError = error
                if (error != 0) return@launch
                if (isNameTaken(name)) {
                    duplicate = true
                    return@launch
                }
                // On success, reset closes the editor before the toast appears. On a false result,
                // the editor stays open with the failure text.
                if (onSave(name)) {
                    saveJob = null
                    reset()
                    TopToast.show(saved)
                } else failed = true
            } finally {
                reviewing = false
            }
        }
    }
    // An external dismiss request saves a changed valid title, otherwise drops the edit
    LaunchedEffect(dismissRequest) {
        // This effect restarts whenever dismissRequest changes. The initial 0 does nothing, so the
        // parent must pass a new positive value. A draft that differs only by surrounding spaces,
        // such as "Weekly " against "Weekly", is discarded without a review.
        if (dismissRequest > 0 && editing) {
            if (valid && draft.trim() != title) save() else reset()
        }
    }
    // The system back gesture cancels the edit, and only while editing.
    BackHandler(enabled = editing) { reset() }
    val editLabel = stringResource(R.string.edit_filename)
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = if (compact) recorderMuted else recorderInk,
        fontSize = if (compact) 14.sp else 24.sp,
        fontWeight = if (compact) FontWeight.Normal else FontWeight.Bold,
        lineHeight = if (compact) 20.sp else 32.sp
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The height comes from 32.sp even in compact mode. It is raised to at least 48.dp so the icon
    // button fits.
    val titleHeightDp = with(density) { 32.sp.toDp() }
    val editorMinHeightDp = titleHeightDp.coerceAtLeast(48.dp)
    // Measures whatever is on screen, which is the draft while editing, on one line. This lets the
    // edit icon follow the end of the text as it is typed.
    val titleWidthDp = with(density) {
        measurer.measure(
            text = if (editing) draft else title,
            style = style,
            softWrap = false,
            maxLines = 1
        ).size.width.toDp()
    }
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().height(editorMinHeightDp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The edit button follows the title but always keeps 48.dp of room at the end
        val offset = (titleWidthDp + 4.dp).coerceAtMost((maxWidth - 48.dp).coerceAtLeast(0.dp))
        // The text counts as truncated when its width plus the 4.dp gap and the 48.dp button
        // exceeds the room. For example, with maxWidth 300.dp and text 260.dp, offset = min(264,
        // 252) = 252 and truncated is true because 312 > 300.
        val truncated = titleWidthDp + 52.dp > maxWidth
        if (editing) {
            // Keyed on Unit, this runs once per entry into edit mode, because leaving edit mode
            // removes it from the composition.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
                keyboard?.show()
            }
            // Keeps the theme's selection background and swaps only the handle color.
            val original = LocalTextSelectionColors.current
            CompositionLocalProvider(
                LocalTextSelectionColors provides TextSelectionColors(
                    handleColor = recorderOrange,
                    backgroundColor = original.backgroundColor
                )
            ) {
                // The field leaves 48.dp at the end so the edit icon does not cover typed text.
                BasicTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        draft = it.text
                    },
                    modifier = Modifier
                        .width((maxWidth - 48.dp).coerceAtLeast(0.dp))
                        .focusRequester(focusRequester)
                        .semantics { contentDescription = editLabel },
                    textStyle = style,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() })
                )
            }
        } else {
            // The whole row is clickable, so tapping anywhere on the title starts editing.
            Text(
                title,
                Modifier.fillMaxWidth().clickable(onClickLabel = editLabel) { beginEdit() },
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                style = style
            )
            if (truncated) {
                // This 80.dp strip fades from transparent to recorderPale and is solid from 45% of
                // its width onward, which hides the clipped end of the title.
                Box(
                    Modifier.align(Alignment.CenterEnd).width(80.dp).fillMaxHeight()
                        .background(Brush.horizontalGradient(0f to recorderPale.copy(alpha = 0f), .45f to recorderPale, 1f to recorderPale))
                )
            }
        }
        // The button is drawn over the row at the computed offset. While editing, a tap refocuses
        // the field through beginEdit.
        RecorderIconButton(
            onClick = {
                beginEdit()
            },
            modifier = Modifier.offset(x = offset).size(48.dp),
            content = { Icon(Icons.Outlined.EditNote, editLabel, tint = if (compact) recorderInk else recorderOrange, modifier = Modifier.size(if (compact) 20.dp else 24.dp)) }
        )
    }
    if (editing) {
        // Only one message shows at a time. A review error comes first, then duplicate, then
        // failed; otherwise the rule text appears for an invalid draft.
        if (reviewError != 0) Text(
            stringResource(reviewError),
            color = MaterialTheme.colorScheme.error
        ) else if (!valid || failed || duplicate) Text(
            stringResource(
                when {
                    duplicate -> R.string.main_title_exists
                    failed -> R.string.title_save_failed
                    else -> R.string.meeting_title_rule
                }
            ),
            color = recorderInk
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Done is disabled while the draft is invalid or a save is running.
            RecorderButton(
                onClick = { save() },
                enabled = valid && !reviewing,
                role = RecorderActionRole.SECONDARY,
                content = { Icon(Icons.Outlined.Done, null); Text(stringResource(R.string.done)) }
            )
            // Cancel behaves exactly like back: it drops the draft without saving.
            RecorderTextButton(
                onClick = {
                    reset()
                },
                role = RecorderActionRole.NEUTRAL,
                content = { Text(stringResource(R.string.cancel)) }
            )
        }
    }
}
