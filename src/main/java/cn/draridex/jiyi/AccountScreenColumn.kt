/*
 * Renders the account block of a settings column: a header row with the user's display name and
 * id, a divider, then a nickname field with a save button. The Done key and the button both run
 * one save routine. It trims the draft, checks it locally, then sends it through runAction. On
 * success it merges the returned user into a copy of the session, persists it, publishes it to
 * sessionState and writes the server's nickname back into the field.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Acts as the content lambda of a ColumnScope, carrying the user snapshot, the enabled and locked
 * flags and the state holders the save path reads and writes.
 */
private class AccountScreenColumn(
    private val user: JSONObject?,
    private val enabled: Boolean,
    private val context: Context,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val nicknameState: MutableState<String>,
    private val repository: AccountRepository,
    private val sessionState: MutableState<JSONObject?>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val authRouteState: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        settingsGroup: ColumnScope,
    ) {
        // With a null user, both the title and the id argument fall back to empty strings, so the
        // row still renders.
        RecorderSettingsRow(
            icon = R.drawable.ic_settings_account,
            title = accountDisplayName(user).orEmpty(),
            subtitle = stringResource(R.string.audit_account_id, user?.optString("id").orEmpty())
        )
        RecorderSettingsDivider()
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val saveNickname = {
                if (enabled) {
                    dismissKeyboard(focusManager, keyboardController)
                    // Trimming comes before review and before the request, so "  Ann  " is checked
                    // and sent as "Ann".
                    val nickname = readNickname(nicknameState).trim()
                    // A result of 0 means the text passed; the blocked result gets the dedicated
                    // nickname message, and any other value is used as a string resource id for
                    // RecorderFeedback.
                    val contentError = SavedContentReview.error(context, listOf(nickname))
                    if (contentError == R.string.saved_content_blocked) {
                        showNicknameReviewFailure(context)
                    } else if (contentError != 0) {
                        val message = context.getString(contentError)
                        RecorderFeedback.show(
                            RecorderFailure(
                                owner = "account:nickname",
                                detail = message,
                                summary = message
                            )
                        )
                    } else {
                        // Only text that passed local review reaches the network; the block below
                        // is handed to runAction along with the busy, error, session and auth
                        // route holders.
                        runAction(
                            locked = locked,
                            context = context,
                            scope = scope,
                            busyState = busyState,
                            errorState = errorState,
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                            sessionState = sessionState,
                            authRouteState = authRouteState
                        ) {
                            // The PATCH to /me allows 30 seconds; only AccountException is caught,
                            // and any reason other than CONTENT_POLICY_BLOCKED is rethrown to
                            // runAction.
                            val data = try {
                                repository.call(
                                    path = "/me",
                                    method = "PATCH",
                                    body = JSONObject().put("nickname", nickname),
                                    timeout = 30000
                                )
                            } catch (exception: AccountException) {
                                // A server-side content policy rejection is reported like a local review failure.
                                if (exception.reason == "CONTENT_POLICY_BLOCKED") {
                                    showNicknameReviewFailure(context)
                                    // Returning here skips the session update and the success
                                    // toast.
                                    return@runAction
                                }
                                throw exception
                            }
                            // Reparsing the JSON text makes a copy, so the object held in
                            // sessionState is not changed in place; only its user entry is
                            // replaced.
                            val next = JSONObject(readSession(sessionState).toString())
                                .put("user", data.getJSONObject("user"))
                            // Persisting before sessionState is written means both receive the
                            // same merged object.
                            AccountSession.save(context, next)
                            writeSession(sessionState, next)
                            // If the returned user has no nickname, optString falls back to the
                            // trimmed value that was sent, e.g. "Ann".
                            val confirmedNickname = next.getJSONObject("user")
                                .optString("nickname", nickname)
                            writeNickname(nicknameState, confirmedNickname)
                            TopToast.show(context.getString(R.string.account_saved))
                        }
                    }
                }
            }
            AccountTextField(
                value = readNickname(nicknameState),
                onValueChange = remember { NicknameChangeHandler(nicknameState) },
                label = R.string.account_nickname,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = remember(saveNickname) {
                    SaveNicknameOnDone(saveNickname)
                })
            )
            AccountButton(
                textRes = R.string.account_save,
                enabled = enabled,
                onClick = remember(saveNickname) { SaveNicknameClick(saveNickname) }
            )
        }
    }
}
