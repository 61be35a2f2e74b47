/*
 * Renders the single-line title editor. Typing flows through TitleInputChangeHandler into the
 * shared input and draft states. Pressing Done runs KeyboardSaveAction, which is built from the
 * same state holders, so both paths read and clear the same error flags. The attached
 * FocusRequester lets callers move focus into the field.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.coerceAtLeast

/**
 * Stores only what it is given. The reviewing, editing, duplicate, failed and reviewError holders
 * are owned by the caller and shared with both handlers.
 */
internal class TitleFieldContent(
    private val requester: FocusRequester,
    private val editLabel: String,
    private val input: MutableState<TextFieldValue>,
    private val draft: MutableState<String>,
    private val titleStyle: TextStyle,
    private val valid: Boolean,
    private val scope: CoroutineScope,
    private val reviewing: MutableState<Boolean>,
    private val context: Context,
    private val isNameTaken: (String) -> Boolean,
    private val onSave: (String) -> Boolean,
    private val saved: String,
    private val reviewError: MutableIntState,
    private val duplicate: MutableState<Boolean>,
    private val title: String,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val editing: MutableState<Boolean>,
    private val failed: MutableState<Boolean>
) {
    /**
     * Must run inside BoxWithConstraints because maxWidth sets the field width. A 300dp box gives
     * a 252dp field, while a 40dp box gives -8dp, which is raised to 1dp.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Reading input.value here makes the field recompose when the handler writes a new value.
        val value = input.value
        // Leave 48dp for the trailing icon, but never shrink below 1dp
        val modifier =
            Modifier.width((maxWidth - 48.dp).coerceAtLeast(1.dp))
                .focusRequester(requester)
                .semantics { contentDescription = editLabel }
        // The cursor uses the same dark green as the edit icon's tint.
        val color = SolidColor(recorderDarkGreen)
        // Shows a Done key on the soft keyboard, which is what fires onDone below.
        val options = KeyboardOptions(imeAction = ImeAction.Done)
        // Not remembered, so a new action object is built on each recomposition from this
        // instance's fields.
        val actions =
                KeyboardActions(
                        onDone =
                                KeyboardSaveAction(
                                        valid,
                                        scope,
                                        reviewing,
                                        draft,
                                        context,
                                        isNameTaken,
                                        onSave,
                                        saved,
                                        reviewError,
                                        duplicate,
                                        title,
                                        focus,
                                        keyboard,
                                        editing,
                                        failed
                                )
                )
        // Cached per input and draft pair. failed, duplicate and reviewError are not keys, so the
        // handler keeps the holders it was first created with.
        val onInputChange =
                remember(input, draft) {
                    TitleInputChangeHandler(input, draft, failed, duplicate, reviewError)
                }
        // Positional arguments are value, onValueChange, modifier, enabled = true, readOnly =
        // false and textStyle. singleLine keeps Enter from inserting newlines, so the keyboard's
        // action key acts as Done.
        BasicTextField(
                value,
                onInputChange,
                modifier,
                true,
                false,
                titleStyle,
                keyboardOptions = options,
                keyboardActions = actions,
                cursorBrush = color,
                singleLine = true
        )
    }
}
