/*
 * Handles each edit of the title field. Text of up to 100 characters goes into both the
 * TextFieldValue state and the plain draft string, and every change clears the failed, duplicate
 * and review-error states.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class TitleInputChangeHandler(
    private val input: MutableState<TextFieldValue>,
    private val draft: MutableState<String>,
    private val failed: MutableState<Boolean>,
    private val duplicate: MutableState<Boolean>,
    private val reviewError: MutableIntState
) : Function1<TextFieldValue, Unit> {
    override fun invoke(value: TextFieldValue) {
        // Input beyond 100 characters is ignored, but the error flags are still cleared
        if (value.text.length <= 100) {
            // input and draft are updated together so the saved draft matches the shown text.
            input.value = value
            draft.value = value.text
        }
        failed.value = false
        duplicate.value = false
        // Reset even when a 101-character paste was rejected.
        reviewError.intValue = 0
    }
}
