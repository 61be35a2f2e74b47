/*
 * Renders the page for one Screen value inside an animated content transition, and wraps it in a
 * saveable state provider so that each page's saved UI state survives being swapped out. The
 * caller owns the navigation, dialog, history and chat data and passes them in as Compose State
 * holders. This function reads their current values for display and builds action lambdas from the
 * mutable holders, so child screens can change shared state without holding it. Settings state is
 * keyed by a separate string rather than by the screen, so a new key gives the settings page a
 * fresh saved-state slot.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Reading the holders through .value inside this composable means it recomposes whenever any of
 * those states changes.
 */
@Composable
internal fun AnimatedContentScope.AnimatedScreenContent(
    targetState: Screen,
    pageState: SaveableStateHolder,
    settingsStateKey: String,
    model: RecorderViewModel,
    recording: () -> Unit,
    cardModel: RecordingCardModel,
    showCard: MutableState<Boolean>,
    navigation: MutableState<RecorderNavigation>,
    reviewRecordId: MutableState<String?>,
    focusAudioPath: MutableState<String?>,
    updates: UpdateController,
    showLogin: MutableState<Boolean>,
    settingsSubpage: MutableState<String>,
    ui: State<RecorderUiState>,
    historyList: State<HistoryListState>,
    context: Context,
    imports: AudioImportModel,
    chatSessions: State<List<ChatSession>>,
    activeChatSession: State<String?>,
    messages: State<List<ChatMessage>>,
    records: State<List<HistoryRecord>>,
    chatBusy: State<Boolean>,
    chatEntry: MutableIntState,
    accountAuthFlowOpen: MutableState<Boolean>,
) {
    // The settings page keeps one saved state per settings key; other pages are keyed by the screen itself.
    pageState.SaveableStateProvider(if (targetState == Screen.SETTINGS) settingsStateKey else targetState) {
        when (targetState) {
            // The remember(showCard) wrapper rebuilds the dismiss callback only when a different
            // holder object is passed, so the page gets a stable callback across recompositions.
            Screen.RECORD -> RecordingScreen(
                recording = ui.value.recording,
                model = model,
                onRecord = recording,
                card = cardModel,
                onDismissCard = remember(showCard) { dismissCardAction(showCard) },
            )

            // The selected record and excerpt come from navigation.value.current. Unlike the
            // remembered callbacks beside it, openRecordFromHistory is called again on every
            // recomposition.
            Screen.HISTORY -> HistoryScreen(
                records = historyList.value.records,
                model = model,
                onOpenRecord = openRecordFromHistory(context, imports, showLogin),
                currentRecordId = navigation.value.current.recordId,
                currentExcerpt = navigation.value.current.excerpt,
                onSelectRecord = remember(navigation) { navigationSelectAction(navigation) },
                onSelectExcerpt = remember(reviewRecordId) { reviewRecordIdAction(reviewRecordId) },
                onClearSelection = remember(navigation) { navigationClearAction(navigation) },
                focusAudioPath = focusAudioPath.value,
                onClearFocusAudioPath = remember(focusAudioPath) { focusAudioPathClearAction(focusAudioPath) },
                state = historyList.value,
            )

            // The imePadding modifier shrinks the chat area above the soft keyboard, so the input
            // is not covered.
            Screen.CHAT -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The chat callbacks are rebuilt from the model on each recomposition. recordCount
                // is just the list size, for example 0 when there are no records.
                ConversationScreen(
                    sessions = chatSessions.value,
                    activeSessionId = activeChatSession.value,
                    messages = messages.value,
                    recordCount = records.value.size,
                    busy = chatBusy.value,
                    onCreateSession = chatNewSessionAction(model),
                    onSelectSession = chatSelectSessionAction(model),
                    onSend = chatSendMessageAction(model),
                    onDeleteMessage = chatDeleteMessageAction(model),
                    linkedEntry = chatEntry.intValue,
                    onLinkEntry = chatAttachRecordAction(
                        model = model,
                        context = context,
                        records = records,
                        navigation = navigation,
                    ),
                )
            }

            // Changing the key discards SettingsScreen's remembered composition state, in addition
            // to switching the saveable slot chosen above.
            Screen.SETTINGS -> key(settingsStateKey) {
                // onStartAccountAuthFlow is remembered with no keys, so it keeps the first
                // accountAuthFlowOpen holder for as long as this subtree stays composed.
                SettingsScreen(
                    state = ui.value,
                    model = model,
                    updates = updates,
                    onToggleLogin = remember(showLogin) { loginToggleAction(showLogin) },
                    onToggleCard = remember(showCard) { cardToggleAction(showCard) },
                    card = cardModel,
                    settingsSubpage = settingsSubpage,
                    onStartAccountAuthFlow = remember { accountAuthFlowAction(accountAuthFlowOpen) },
                )
            }
        }
    }
}
