/*
 * Turns the keyboard Done action into a call to saveMeetingTitle. The constructor captures every
 * value and state holder that call needs, and invoke passes them on unchanged, ignoring the
 * KeyboardActionScope. The MutableState references are read only when Done is pressed, so the save
 * sees the latest draft and flags, while valid, saved and title stay fixed from construction.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class KeyboardSaveAction(
    private val valid: Boolean,
    private val scope: CoroutineScope,
    private val reviewing: MutableState<Boolean>,
    private val draft: MutableState<String>,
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
) : Function1<KeyboardActionScope, Unit> {
    /**
     * actionScope is not used, so no default IME action is triggered from here.
     */
    override fun invoke(actionScope: KeyboardActionScope) {
        // Arguments are matched by position, and reviewing, duplicate, editing and failed share
        // one type, so swapping two would still compile but mix up the flags.
        saveMeetingTitle(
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
    }
}
