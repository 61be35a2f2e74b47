/*
 * Shows the card's display language as a button that opens a searchable picker limited to
 * languages the card supports. For the connected card it also shows a history or suggestion hint,
 * with a confirm dialog before the suggestion is applied. Device data arrives only through
 * CardUiState, and this composable keeps just dialog and search state. Choices go out through
 * onSelect and onApplySuggestion. Refreshes are requested on every resume and when connection,
 * serial or configuration change, and one enabled flag gates every control and dialog.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CardDisplayLanguageSetting(
    state: CardUiState,
    onApplySuggestion: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSelect: (Int) -> Unit
) {
    // Keyed on device address, serial and setup owner, so switching card or owner starts with the
    // picker closed.
    var expanded by remember(
        state.device?.address,
        state.sn,
        state.languageSetup?.owner
    ) { mutableStateOf(false) }
    // Not keyed, so it survives card changes; instead it is cleared each time the picker opens.
    var query by remember { mutableStateOf("") }
    var confirmSuggestion by remember(
        state.device?.address,
        state.sn,
        state.languageSetup?.owner
    ) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    // Lets the lifecycle observer and the launched effect call the newest onRefresh without being
    // recreated when the caller passes a new lambda.
    val currentRefresh by rememberUpdatedState(onRefresh)
    // Refresh whenever the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentRefresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Also runs on first composition, so the screen refreshes once on entry besides each resume.
    LaunchedEffect(state.connected, state.sn, configuration) { currentRefresh() }
    // recording must equal 0 exactly, so a null info keeps everything disabled until device info
    // has loaded.
    val enabled = state.canCommand && state.info?.recording == 0 && state.transfer == null &&
        !state.capturing && !state.needsRebind && !state.unbindPending
    val title = stringResource(R.string.card_display_language)
    // displayLanguage is an index into CardDisplayLanguages.entries; an out-of-range or null index
    // leaves selected null and the button shows a dash.
    val selected = state.displayLanguage?.let { CardDisplayLanguages.entries.getOrNull(it) }
    RecorderOutlinedButton({
        query = ""
        expanded = true
    }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Text("$title: ${selected?.native ?: "—"}")
    }
    // Hints only apply to the setup of the currently connected card.
    state.languageSetup?.takeIf {
        // connected must be true, not just non-null, and the setup's serial must match the current
        // one.
        state.connected == true && it.serial == state.sn
    }?.let { setup ->
        setup.history?.let { history ->
            if (state.displayLanguage == null) {
                Text(
                    stringResource(
                        R.string.card_language_history,
                        CardDisplayLanguages.entries[history.id].native
                    ),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } ?: run {
            // Reached only when history is null, because the let block above yields a non-null
            // Unit whenever history exists.
            if (state.displayLanguage == null) {
                val suggested = CardDisplayLanguages.entries[setup.suggestion.id]
                Text(
                    stringResource(R.string.card_language_suggestion, suggested.native),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                if (setup.suggestion.fallback) {
                    Text(
                        stringResource(R.string.card_language_fallback),
                        color = recorderMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                RecorderOutlinedButton({
                    confirmSuggestion = true
                }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                    Text(stringResource(R.string.card_language_apply))
                }
                // Requiring enabled here hides the dialog at once when commands become
                // unavailable, before the effect at the end clears the flag.
                if (confirmSuggestion && enabled) {
                    RecorderAlertDialog(
                        onDismissRequest = { confirmSuggestion = false },
                        confirmButton = {
                            RecorderTextButton({
                                // The flag is cleared before the callback, so the dialog closes
                                // whatever the callback does.
                                confirmSuggestion = false
                                onApplySuggestion()
                            }) { Text(stringResource(R.string.viewer_confirm)) }
                        },
                        title = { Text(title) },
                        text = {
                            Text(
                                stringResource(
                                    R.string.card_language_confirm,
                                    suggested.native
                                )
                            )
                        },
                        dismissButton = {
                            RecorderTextButton({ confirmSuggestion = false }) {
                                Text(stringResource(R.string.import_cancel))
                            }
                        }
                    )
                }
            }
        }
    }
    if (expanded && enabled) {
        // Search results are narrowed to tags the card supports; an empty list shows the
        // no-results text.
        val languages =
            AppLanguages.search(query).filter { it.tag in CardDisplayLanguages.tags }
        RecorderSearchablePickerDialog(title, query, { query = it }, stringResource(R.string.language_search), stringResource(R.string.language_no_results), languages.isEmpty(), { expanded = false }) {
            items(languages, key = { it.tag }) { language ->
                val index = CardDisplayLanguages.tags.indexOf(language.tag)
                RecorderPickerChoice(language.native, language.english, state.displayLanguage == index, {
                    expanded = false
                    onSelect(index)
                })
            }
        }
    }
    // Clears both flags when enabled turns false, so neither dialog reappears on its own when
    // commands become available again.
    LaunchedEffect(enabled) {
        if (!enabled) {
            expanded = false
            confirmSuggestion = false
        }
    }
}
