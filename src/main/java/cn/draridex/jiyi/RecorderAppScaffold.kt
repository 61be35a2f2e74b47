/*
 * Lays out the app's root screen inside a Material3 Scaffold, with a bottom bar from
 * BottomBarContent and a body that shows either the recording-devices screen or the current main
 * destination. showCard.value chooses between the two bodies. When it is false, AnimatedContent
 * keyed on screen animates between destinations drawn by MainDestinationContent. One
 * OpenRecordPath callback is built per content pass and handed to both branches, so opening a
 * record path behaves the same from either. The state arrives as hoisted MutableState and State
 * holders that the callbacks write back to, so changing showCard, navigation or screen recomposes
 * this layout.
 */
package cn.draridex.jiyi

import android.content.Context

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

/**
 * Owns no state of its own; every holder and callback is passed in and only routed to the bar, the
 * devices screen or the destination content.
 */
@Composable
internal fun RecorderAppScaffold(
    showMainBottomBar: Boolean,
    heatmapTransition: HistoryHeatmapTransitionState,
    screen: Screen,
    settingsSubpage: MutableState<String>,
    pageState: SaveableStateHolder,
    settingsStateKey: String,
    chatEntry: MutableIntState,
    settingsEntry: MutableState<Int>,
    showCard: MutableState<Boolean>,
    navigation: MutableState<RecorderNavigation>,
    cardModel: RecordingCardModel,
    imports: AudioImportModel,
    focusAudioPath: MutableState<String?>,
    reviewRecordId: MutableState<String?>,
    context: Context,
    requestLoginPrompt: () -> Unit,
    recorderState: State<RecorderUiState>,
    model: RecorderViewModel,
    onStartRecording: () -> Unit,
    openMembership: () -> Unit,
    historyManagingProjects: MutableState<Boolean>,
    requestTranscriptionLogin: (String) -> Unit,
    pendingHeatmapDay: MutableState<Long?>,
    updates: UpdateController,
    showLogin: MutableState<Boolean>,
    attachmentPoolEntry: MutableState<AttachmentPoolEntry?>,
    historyList: State<HistoryListState>,
    confirmSharedLinks: (List<String>) -> Unit,
    records: State<List<HistoryRecord>>,
    chatSessions: State<List<ChatSession>>,
    activeChatSession: State<String?>,
    messages: State<List<ChatMessage>>,
    chatBusy: State<Boolean>,
    accountAuthFlowOpen: MutableState<Boolean>,
) {
    // Zeroing contentWindowInsets stops Scaffold from adding system-bar insets to the content
    // padding, so the padding passed below covers only the bottom bar.
    Scaffold(
        bottomBar = {
            RecorderBottomBar(
                showMainBottomBar,
                heatmapTransition,
                screen,
                settingsSubpage,
                pageState,
                settingsStateKey,
                chatEntry,
                settingsEntry,
                showCard,
                navigation,
            )()
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val openRecordPath = OpenRecordPathAction(
            imports,
            focusAudioPath,
            reviewRecordId,
            showCard,
            navigation,
        )
        // The padding is applied and then consumed, so descendants that read window insets do not
        // reserve that bottom-bar area a second time.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
        ) {
            // Reading showCard.value here subscribes this scope to it; setting it to true swaps
            // the whole destination area for the devices screen with no transition.
            if (showCard.value) {
                // The card-pick callback gets the context and the login prompt, and it shares the
                // same openRecordPath instance as the main destinations.
                RecordingDevicesScreen(
                    card = cardModel,
                    onBack = remember(showCard) {
                        // Keyed on the showCard holder, so the same close callback instance is
                        // reused across recompositions while that holder stays the same.
                        ShowCardHide(showCard)
                    },
                    onImport = ImportFilesCallback(
                        context,
                        requestLoginPrompt,
                        imports,
                        showCard,
                    ),
                    onOpenRecordPath = openRecordPath,
                )
            } else {
                // Each change of screen runs RecorderAppTransitionSpec. The lambda's currentScreen
                // may be the outgoing screen during a transition, so MainDestinationContent is
                // given currentScreen rather than screen.
                AnimatedContent(
                    targetState = screen,
                    transitionSpec = RecorderScreenTransition,
                    label = "mainDestination",
                ) { currentScreen ->
                    RecorderPageContent(
                        pageState,
                        settingsStateKey,
                        recorderState,
                        model,
                        onStartRecording,
                        cardModel,
                        showCard,
                        openMembership,
                        openRecordPath,
                        navigation,
                        reviewRecordId,
                        focusAudioPath,
                        requestLoginPrompt,
                        historyManagingProjects,
                        requestTranscriptionLogin,
                        heatmapTransition,
                        pendingHeatmapDay,
                        updates,
                        showLogin,
                        settingsSubpage,
                        attachmentPoolEntry,
                        historyList,
                        context,
                        imports,
                        confirmSharedLinks,
                        records,
                        chatSessions,
                        activeChatSession,
                        messages,
                        chatBusy,
                        chatEntry,
                        accountAuthFlowOpen,
                    )(this, currentScreen)
                }
            }
        }
    }
}
