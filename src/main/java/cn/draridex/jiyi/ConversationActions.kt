/*
 * Shows an overflow menu for one chat session and the dialogs it opens: rename, archive or
 * restore, export and delete. Menu items only flip local flags or call the caller's callbacks, so
 * the caller owns the actual session changes. A rename goes through a remote content review before
 * onRename is called. Delete waits for confirmation before onDelete is called. The busy flag
 * disables the menu button and both confirm buttons, and a review in flight locks the rename
 * dialog.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

@Composable
fun ConversationActions(
    session: ChatSession,
    busy: Boolean,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onArchive: (String, Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Keyed on the title, so the draft resets whenever the session's stored title changes from
    // outside.
    var draft by remember(session.title) { mutableStateOf(session.title) }
    Column {
        RecorderIconButton(
            { menu = true },
            enabled = !busy
        ) {
            Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.ux_action_conversation_actions))
        }
        // Every item closes the menu first, so only one dialog or action follows a choice.
        RecorderDropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            RecorderDropdownMenuItem(
                { Text("编辑标题") },
                {
                    menu = false
                    // Reseed the draft on each opening so an edit abandoned by Cancel does not
                    // reappear.
                    draft = session.title
                    rename = true
                }
            )
            RecorderDropdownMenuItem(
                { Text(stringResource(if (session.archived) R.string.ux_conversation_restore else R.string.ux_conversation_archive)) },
                {
                    menu = false
                    // Toggles the current state: an archived session asks to be restored,
                    // otherwise to be archived.
                    onArchive(session.id, !session.archived)
                }
            )
            RecorderDropdownMenuItem(
                { Text("导出会话") },
                {
                    menu = false
                    // Runs in the composition's scope, so leaving the screen cancels an export
                    // still in progress.
                    scope.launch { exportConversation(session, context) }
                }
            )
            RecorderDropdownMenuItem(
                { Text("删除会话") },
                {
                    menu = false
                    deleting = true
                },
                destructive = true
            )
        }
    }
    // Holds a string resource id to show under the field, with 0 meaning no error.
    var titleError by remember { mutableIntStateOf(0) }
    // True while the remote title review runs; it blocks editing, saving, cancelling and
    // dismissal.
    var reviewing by remember { mutableStateOf(false) }
    if (rename) {
        // Outside taps and back presses are ignored during a review so its result cannot land on a
        // closed dialog.
        fun discard() {
            if (!reviewing) {
                titleError = 0
                rename = false
            }
        }
        RecorderAlertDialog(
            onDismissRequest = { discard() },
            title = { Text("编辑标题") },
            text = {
                OutlinedTextField(
                    draft,
                    {
                        // Limit the title to 80 code points without splitting surrogate pairs.
                        draft = it.substring(0, it.offsetByCodePoints(0, it.codePointCount(0, it.length).coerceAtMost(80)))
                        // Any edit clears the previous review message, since it no longer applies
                        // to the new text.
                        titleError = 0
                    },
                    enabled = !reviewing,
                    singleLine = true,
                    isError = titleError != 0,
                    supportingText = {
                        if (titleError != 0) {
                            Text(stringResource(titleError))
                        }
                    }
                )
            },
            confirmButton = {
                RecorderTextButton(
                    {
                        // Guards against a second tap starting a parallel review before
                        // recomposition disables the button.
                        if (!reviewing) {
                            reviewing = true
                            scope.launch {
                                try {
                                    // A nonzero result is used as the message resource id, and 0
                                    // lets the rename through.
                                    val violation = SavedContentReview.reviewRemote(context, "conversation_title", draft)
                                    titleError = violation
                                    if (violation == 0) {
                                        onRename(session.id, draft)
                                        // The dialog closes only on success; on a violation it
                                        // stays open with the draft and the message.
                                        rename = false
                                    }
                                } finally {
                                    // Cleared in finally so a thrown or cancelled review never
                                    // leaves the dialog locked.
                                    reviewing = false
                                }
                            }
                        }
                    },
                    enabled = draft.isNotBlank() && !busy && !reviewing
                ) {
                    Text("保存")
                }
            },
            dismissButton = {
                RecorderTextButton(
                    {
                        titleError = 0
                        rename = false
                    },
                    enabled = !reviewing
                ) {
                    Text("取消")
                }
            }
        )
    }
    if (deleting) {
        RecorderAlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text("删除这个会话？") },
            text = { Text("文件、音频和摘要会一并清理，无法撤销。") },
            confirmButton = {
                RecorderTextButton(
                    {
                        // Closes the confirmation before calling back, so the dialog is gone
                        // whatever onDelete does.
                        deleting = false
                        onDelete(session.id)
                    },
                    enabled = !busy
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                RecorderTextButton({ deleting = false }) {
                    Text("取消")
                }
            },
            confirmRole = RecorderActionRole.DANGER
        )
    }
}
