/*
 * Bundles every state holder, model and callback the recorder pages need, so that a single object
 * can render any screen. Each call wraps RecorderPage for the given screen in a saveable-state
 * provider. Remembered saveable values of a page then survive while other screens are shown. Most
 * fields are shared state objects rather than plain values. A change made inside one page, such as
 * to navigation, the selected record or login visibility, is therefore seen by the holder and by
 * every other page built from the same instance.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * The constructor keeps references, not snapshots. RecorderPage receives these same MutableState
 * and State objects, so any write it makes is visible to every other holder of them. Giving this
 * class a different state object cuts that page off from the shared navigation or selection.
 * settingsStateKey is used twice: as the saved-state key for the settings screen here, and as a
 * value passed straight through to RecorderPage.
 */
internal class RecorderPageContent(
    private val pageState: SaveableStateHolder,
    private val settingsStateKey: String,
    private val recorderState: State<RecorderUiState>,
    private val model: RecorderViewModel,
    private val onStartRecording: () -> Unit,
    private val cardModel: RecordingCardModel,
    private val showCard: MutableState<Boolean>,
    private val openMembership: () -> Unit,
    private val openRecordPath: (String) -> Unit,
    private val navigation: MutableState<RecorderNavigation>,
    private val reviewRecordId: MutableState<String?>,
    private val focusAudioPath: MutableState<String?>,
    private val requestLoginPrompt: () -> Unit,
    private val historyManagingProjects: MutableState<Boolean>,
    private val requestTranscriptionLogin: (String) -> Unit,
    private val heatmapTransition: HistoryHeatmapTransitionState,
    private val pendingHeatmapDay: MutableState<Long?>,
    private val updates: UpdateController,
    private val showLogin: MutableState<Boolean>,
    private val settingsSubpage: MutableState<String>,
    private val attachmentPoolEntry: MutableState<AttachmentPoolEntry?>,
    private val historyList: State<HistoryListState>,
    private val context: Context,
    private val imports: AudioImportModel,
    private val confirmSharedLinks: (List<String>) -> Unit,
    private val records: State<List<HistoryRecord>>,
    private val chatSessions: State<List<ChatSession>>,
    private val activeChatSession: State<String?>,
    private val messages: State<List<ChatMessage>>,
    private val chatBusy: State<Boolean>,
    private val chatEntry: MutableIntState,
    private val accountAuthFlowOpen: MutableState<Boolean>,
) {
    // Each Screen value restores its saved state under its own enum key, and SETTINGS restores
    // under settingsStateKey. For example, going from HISTORY to SETTINGS and back restores
    // HISTORY's saved values under Screen.HISTORY. A new instance built with a different
    // settingsStateKey starts the settings page with fresh saved state. Both kinds of key, an enum
    // value and a String, can be stored in a Bundle, which SaveableStateHolder requires of its
    // keys.
    @Composable
    operator fun invoke(scope: AnimatedContentScope, screen: Screen) {
        // The settings page shares one saved-state key; other screens are keyed by themselves.
        pageState.SaveableStateProvider(
            key = if (screen == Screen.SETTINGS) settingsStateKey else screen,
            content = {
                RecorderPage(
                    screen = screen,
                    recorderState = recorderState,
                    model = model,
                    onStartRecording = onStartRecording,
                    cardModel = cardModel,
                    showCard = showCard,
                    openMembership = openMembership,
                    openRecordPath = openRecordPath,
                    navigation = navigation,
                    reviewRecordId = reviewRecordId,
                    focusAudioPath = focusAudioPath,
                    requestLoginPrompt = requestLoginPrompt,
                    historyManagingProjects = historyManagingProjects,
                    requestTranscriptionLogin = requestTranscriptionLogin,
                    heatmapTransition = heatmapTransition,
                    pendingHeatmapDay = pendingHeatmapDay,
                    settingsStateKey = settingsStateKey,
                    updates = updates,
                    showLogin = showLogin,
                    settingsSubpage = settingsSubpage,
                    attachmentPoolEntry = attachmentPoolEntry,
                    historyList = historyList,
                    context = context,
                    imports = imports,
                    confirmSharedLinks = confirmSharedLinks,
                    records = records,
                    chatSessions = chatSessions,
                    activeChatSession = activeChatSession,
                    messages = messages,
                    chatBusy = chatBusy,
                    chatEntry = chatEntry,
                    accountAuthFlowOpen = accountAuthFlowOpen,
                )()
            },
        )
    }
}
