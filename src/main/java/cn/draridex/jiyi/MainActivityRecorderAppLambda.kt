/*
 * Renders the body of whichever main screen is selected, as a composable lambda object that holds
 * state holders and callbacks rather than plain values. Because it keeps the State and
 * MutableState objects themselves and reads `.value` only inside `invoke`, Compose records those
 * reads in the active branch and recomposes it when they change. Most callbacks write back into
 * the shared holders: `navigation` is always replaced with a new value returned by its
 * `openX`/`closeReview` helpers, and flag or request holders are set or cleared. Each screen thus
 * receives its data and reports user actions through the same holders that other parts of the app
 * observe.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Every constructor property is fixed for the life of an instance, including `screen`, so showing
 * a different screen means invoking a different instance; only the `.value` contents of the
 * holders vary between recompositions.
 */
internal class RecorderPage(
    private val screen: Screen,
    private val recorderState: androidx.compose.runtime.State<RecorderUiState>,
    private val model: RecorderViewModel,
    private val onStartRecording: () -> Unit,
    private val cardModel: RecordingCardModel,
    private val showCard: androidx.compose.runtime.MutableState<Boolean>,
    private val openMembership: () -> Unit,
    private val openRecordPath: (String) -> Unit,
    private val navigation: androidx.compose.runtime.MutableState<RecorderNavigation>,
    private val reviewRecordId: androidx.compose.runtime.MutableState<String?>,
    private val focusAudioPath: androidx.compose.runtime.MutableState<String?>,
    private val requestLoginPrompt: () -> Unit,
    private val historyManagingProjects: androidx.compose.runtime.MutableState<Boolean>,
    private val requestTranscriptionLogin: (String) -> Unit,
    private val heatmapTransition: HistoryHeatmapTransitionState,
    private val pendingHeatmapDay: androidx.compose.runtime.MutableState<Long?>,
    private val settingsStateKey: String,
    private val updates: UpdateController,
    private val showLogin: androidx.compose.runtime.MutableState<Boolean>,
    private val settingsSubpage: androidx.compose.runtime.MutableState<String>,
    private val attachmentPoolEntry: androidx.compose.runtime.MutableState<AttachmentPoolEntry?>,
    private val historyList: androidx.compose.runtime.State<HistoryListState>,
    private val context: android.content.Context,
    private val imports: AudioImportModel,
    private val confirmSharedLinks: (List<String>) -> Unit,
    private val records: androidx.compose.runtime.State<List<HistoryRecord>>,
    private val chatSessions: androidx.compose.runtime.State<List<ChatSession>>,
    private val activeChatSession: androidx.compose.runtime.State<String?>,
    private val messages: androidx.compose.runtime.State<List<ChatMessage>>,
    private val chatBusy: androidx.compose.runtime.State<Boolean>,
    private val chatEntry: androidx.compose.runtime.MutableIntState,
    private val accountAuthFlowOpen: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                    // Only RECORD, HISTORY, CHAT and SETTINGS produce content; any other `Screen`
                    // value emits nothing.
                    when (screen) {
                        Screen.RECORD -> {
                            // 只读取录制快照，快照内容不变时不触发重组。
                            val recordingSnapshot by remember(recorderState) {
                                // The `remember` key is the State object itself, so the derived
                                // state is rebuilt only when a different holder is passed in, not
                                // when its value changes.
                                derivedStateOf(structuralEqualityPolicy()) { recorderState.value.recording }
                            }
                            // The `onCardVisible` lambda is remembered per `showCard` holder, so
                            // RecordingScreen receives the same lambda instance on every
                            // recomposition instead of a fresh one.
                            RecordingScreen(
                                uiState = recordingSnapshot,
                                model = model,
                                onStartRecording = onStartRecording,
                                cardModel = cardModel,
                                onCardVisible = remember(showCard) { { showCard.value = true } },
                                onOpenMembership = openMembership,
                                onOpenTranscriptionFile = openRecordPath,
                            )
                        }

                        // Most arguments come from `navigation.value.current`, so any navigation
                        // change recomposes this call. `focusAudioRequestId` and
                        // `heatmapScrollIndex` are one-shot requests: the matching handled/used
                        // callbacks reset them to null so a consumed request is not delivered
                        // again. The two import lambdas are not remembered and are recreated on
                        // each composition, each capturing `context` and the login prompt.
                        Screen.HISTORY -> HistoryScreen(
                            records = historyList.value.records,
                            model = model,
                            onImportAudio = {
                                ImportOpener(context, requestLoginPrompt, imports)()
                            },
                            recordId = navigation.value.current.recordId,
                            excerpt = navigation.value.current.excerpt,
                            onReviewRecord = remember(navigation) { { recordId: String -> navigation.value = navigation.value.openReview(recordId) } },
                            onDuplicateTarget = remember(reviewRecordId) { { recordId: String -> reviewRecordId.value = recordId } },
                            onCloseReview = remember(navigation) { { navigation.value = navigation.value.closeReview() } },
                            focusAudioRequestId = focusAudioPath.value,
                            onFocusAudioHandled = remember(focusAudioPath) { { focusAudioPath.value = null } },
                            historyListState = historyList.value,
                            reviewTranscriptSourceField = navigation.value.current.sourceField,
                            reviewTranscriptSourceStart = navigation.value.current.sourceStart,
                            onLoginRequired = requestLoginPrompt,
                            historySettings = navigation.value.current.historySettings,
                            onOpenProjectTrash = remember(navigation) { { settingsSubpage.value = "trash"; navigation.value = navigation.value.openTrash() } },
                            onImportLinks = {
                                SharedLinksConfirmer(context, requestLoginPrompt, confirmSharedLinks)()
                            },
                            embedded = false,
                            onOpenSettings = remember(navigation) { { navigation.value = navigation.value.openSettings() } },
                            onOpenResourcePool = remember(attachmentPoolEntry) { { attachmentPoolEntry.value = AttachmentPoolEntry.SETTINGS } },
                            historyUntranscribed = navigation.value.current.historyUntranscribed,
                            onOpenUntranscribed = remember(navigation) { { navigation.value = navigation.value.openUntranscribed() } },
                            onManagingProjectsChange = remember(historyManagingProjects) { { managing: Boolean -> historyManagingProjects.value = managing } },
                            onTranscribeVisible = requestTranscriptionLogin,
                            heatmapTransition = heatmapTransition,
                            heatmapScrollIndex = pendingHeatmapDay.value,
                            onHeatmapScrollIndexUsed = remember(pendingHeatmapDay) { { pendingHeatmapDay.value = null } },
                        )

                        // `imePadding` pads the box by the on-screen keyboard's height, so the
                        // conversation content stays above the keyboard while the box still fills
                        // the screen.
                        Screen.CHAT -> Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .imePadding(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // 对话页单独收集笔记范围，并据此计算可提问的记录数。
                            val noteScope by model.noteScope.collectAsState()
                            // The count is recomputed only when `noteScope` or the records list
                            // changes by equality. For example, with 10 records of which the scope
                            // selects 3, `questionRecords` returns 3 entries and `recordCount` is
                            // 3.
                            val noteScopeRecordCount = remember(noteScope, records.value) {
                                noteScope.questionRecords(records.value).size
                            }
                            // The session and message handlers are bound references to `model`, so
                            // ConversationScreen calls the view model directly. Opening a record
                            // from a chat replaces `navigation` through `openReview`, the same
                            // transition HistoryScreen and SettingsScreen use.
                            ConversationScreen(
                                sessions = chatSessions.value,
                                activeId = activeChatSession.value.orEmpty(),
                                messages = messages.value,
                                noteCount = noteScopeRecordCount,
                                busy = chatBusy.value,
                                onNew = model::newChat,
                                onSelect = model::selectChat,
                                onSend = model::sendChat,
                                onRetry = model::retryChat,
                                attachmentResetToken = chatEntry.intValue,
                                onLoginRequested = requestLoginPrompt,
                                onOpenAttachmentPool = remember(attachmentPoolEntry) { { attachmentPoolEntry.value = AttachmentPoolEntry.CHAT } },
                                onCitation = remember(navigation, records) { CitationClickHandler(model, context, records, navigation) },
                            )
                        }

                        // When `settingsStateKey` changes, everything remembered inside this group
                        // is dropped and built again, including the derived state below and any
                        // state SettingsScreen keeps internally.
                        Screen.SETTINGS -> key(settingsStateKey) {
                            // 按结构相等派生设置页状态，内容不变时不触发重组。
                            val recorderUiState by remember(recorderState) {
                                // Unlike the record branch, this derives the whole
                                // `RecorderUiState`, so any field change that makes the new state
                                // unequal to the old one recomposes the settings page.
                                derivedStateOf(structuralEqualityPolicy()) {
                                    recorderState.value
                                }
                            }
                            // `settingsSubpage` is passed as the holder itself, so SettingsScreen
                            // can both read and replace the current subpage. The login and
                            // membership callbacks only ever set their flags to true. Opening the
                            // attachment pool from here tags the entry as `SETTINGS_CUSTOM_WEB`,
                            // while the chat branch uses `CHAT`.
                            SettingsScreen(
                                ui = recorderUiState,
                                model = model,
                                updates = updates,
                                onLoginRequested = remember(showLogin) { { showLogin.value = true } },
                                onOpenCard = remember(showCard) { { showCard.value = true } },
                                cardModel = cardModel,
                                subpageState = settingsSubpage,
                                onAccountAuthFlowChanged = remember { { open: Boolean -> accountAuthFlowOpen.value = open } },
                                onOpenAttachmentPool = remember(attachmentPoolEntry) { { attachmentPoolEntry.value = AttachmentPoolEntry.SETTINGS } },
                                onOpenRecord = remember(navigation) { { recordId: String -> navigation.value = navigation.value.openReview(recordId) } },
                                onLoginRequired = requestLoginPrompt,
                            )
                        }

                        else -> {}
                    }
    }
}
