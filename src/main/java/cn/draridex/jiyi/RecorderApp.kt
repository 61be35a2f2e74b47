/*
 * The app's root: it holds the navigation stack and every hoisted state that RecorderAppScaffold
 * routes to the bottom bar and the four destinations, and it hosts what draws over them: the
 * login prompt and the login screen, the attachment pool, the audio import, the confirmation of
 * shared links, the transcription confirmation, the long-audio retry, the quota feedback, the
 * update screens and the card's errors. A share handed over by MainActivity is taken in once and
 * then dismissed; each openCardRequest opens the recording card.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Builds the root state, wires it to RecorderAppScaffold and draws the overlays after it inside
 * one Box, so they cover the scaffold. Navigation is a saveable stack whose current entry decides
 * the screen, the heatmap transition and whether the bottom bar shows. Of the full-screen overlays
 * only the first that applies is drawn, in the order login, attachment pool, audio import; the
 * dialogs and error effects follow. A guest's recording path waits in saved state until a
 * signed-in composition takes it up. The card follows the lifecycle through an observer attached
 * here and handed to CardLifecycleDisposable.
 */
@Composable
fun RecorderApp(
    model: RecorderViewModel,
    imports: AudioImportModel,
    onPickAudio: () -> Unit,
    onStartRecording: () -> Unit,
    sharedAudio: Intent?,
    onDismissShare: () -> Unit,
    openCardRequest: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context but looked up with the application context, so the session is the
    // application's.
    val cardModel = remember(context) { RecordingCardSession.get(context.applicationContext as Application) }
    // viewModel() scopes the controller to the nearest ViewModelStoreOwner, not to this
    // composition.
    val updates: UpdateController = viewModel()
    val navigation = rememberSaveable(stateSaver = RecorderNavigation.StateSaver, init = RecorderNavigationInitializer)
    val showCard = rememberSaveable { mutableStateOf(false) }
    val showLogin = rememberSaveable { mutableStateOf(false) }
    val loginPrompt = rememberSaveable { mutableStateOf(false) }
    val settingsSubpage = rememberSaveable { mutableStateOf("") }
    // Part of settingsStateKey, e.g. "settings-0"; a new value gives the settings page a new
    // saved-state key.
    val settingsEntry = rememberSaveable { mutableStateOf(0) }
    val chatEntry = rememberSaveable { mutableIntStateOf(0) }
    val pageState = rememberSaveableStateHolder()
    val attachmentPoolEntry = remember { AttachmentPoolEntryState() }
    val focusAudioPath = remember { FocusAudioPathInitializer() }
    val reviewRecordId = remember { mutableStateOf<String?>(null) }
    val pendingHeatmapDay = remember { HeatmapDayState() }
    val historyManagingProjects = remember { mutableStateOf(false) }
    val accountAuthFlowOpen = remember { mutableStateOf(false) }
    val sharedLinks = remember { mutableStateOf<SharedMediaLinkRequest?>(null) }
    val current = navigation.value.current
    // Given the current entry's heatmap flag and whether HISTORY is the current screen.
    val heatmapTransition = rememberHistoryHeatmapTransitionState(current.historyHeatmap, current.screen == Screen.HISTORY)
    val importState by imports.state.collectAsState()
    // Only raises the prompt; the login screen opens from its confirm button.
    val requestLoginPrompt: () -> Unit = { loginPrompt.value = true }
    // The subpage is set before selecting SETTINGS, so the page opens on subscription.
    val openMembership: () -> Unit = {
        settingsSubpage.value = "subscription"
        navigation.value = navigation.value.select(Screen.SETTINGS)
    }
    // Links arriving while a confirmation is open are appended to it; otherwise a request is
    // created under the account-scoped "recorder-pending" name.
    val confirmSharedLinks: (List<String>) -> Unit = { links ->
        sharedLinks.value = sharedLinks.value?.append(links)
            ?: SharedMediaLinkRequest.create(AccountSession.scopedName(context, "recorder-pending"), links)
    }
    // A recording kept while signed out is copied into the account before it is transcribed; its
    // path is kept across the restart that the sign-in makes, and the copy runs after it.
    val guestTranscriptionPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Signed out, the path is kept and the prompt raised; signed in, the recording is copied and
    // the review opens only if the copy returns an id.
    val requestTranscriptionLogin: (String) -> Unit = { path ->
        if (AccountSession.read(context) == null) { guestTranscriptionPath.value = path; requestLoginPrompt() }
        else scope.launch { model.copyGuestRecordingForTranscription(path)?.let { navigation.value = navigation.value.openReview(it) } }
    }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; a path left from before sign-in is only taken up
        // once a session exists.
        val path = guestTranscriptionPath.value?.takeIf { AccountSession.read(context) != null } ?: return@LaunchedEffect
        // Cleared first, so the handoff happens once even if a later composition runs this again.
        guestTranscriptionPath.value = null
        requestTranscriptionLogin(path)
    }

    // The initial 0 does nothing; every new positive value changes the key and opens the card.
    LaunchedEffect(openCardRequest) { if (openCardRequest > 0) showCard.value = true }
    // The card scans, probes and reconnects only while the app is started.
    val cardLifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(cardLifecycle, cardModel) {
        // ON_START and ON_STOP tell the card model whether the app is in the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) cardModel.setAppForeground(true)
            if (event == Lifecycle.Event.ON_STOP) cardModel.setAppForeground(false)
        }
        cardLifecycle.addObserver(observer)
        CardLifecycleDisposable(cardLifecycle, observer, cardModel)
    }
    // A share is taken in once: files go to the import list, links to their confirmation.
    LaunchedEffect(sharedAudio) {
        val intent = sharedAudio ?: return@LaunchedEffect
        // A signed-out share only raises the prompt; its files and links are not taken in, and the
        // share is still dismissed below.
        if (AccountSession.read(context) == null) {
            requestLoginPrompt()
        } else {
            // One intent may carry both files and links; each part is handled on its own.
            val uris = sharedContentUris(intent)
            if (uris.isNotEmpty()) imports.add(uris, acceptVideo = true)
            sharedMediaLinks(intent).takeIf { it.isNotEmpty() }?.let(confirmSharedLinks)
        }
        // Called on every path, so the same share is not taken in again.
        onDismissShare()
    }
    // Back pops the stack only while the card is closed.
    BackHandler(navigation.value.canGoBack && !showCard.value) { navigation.value = navigation.value.back() }

    Box(Modifier.fillMaxSize()) {
        // The bottom bar hides while a record is open, during the account auth flow, or while
        // projects are managed.
        RecorderAppScaffold(
            showMainBottomBar = current.recordId == null && !accountAuthFlowOpen.value && !historyManagingProjects.value,
            heatmapTransition = heatmapTransition,
            screen = current.screen,
            settingsSubpage = settingsSubpage,
            pageState = pageState,
            settingsStateKey = "settings-${settingsEntry.value}",
            chatEntry = chatEntry,
            settingsEntry = settingsEntry,
            showCard = showCard,
            navigation = navigation,
            cardModel = cardModel,
            imports = imports,
            focusAudioPath = focusAudioPath,
            reviewRecordId = reviewRecordId,
            context = context,
            requestLoginPrompt = requestLoginPrompt,
            recorderState = model.uiState.collectAsState(),
            model = model,
            onStartRecording = onStartRecording,
            openMembership = openMembership,
            historyManagingProjects = historyManagingProjects,
            requestTranscriptionLogin = requestTranscriptionLogin,
            pendingHeatmapDay = pendingHeatmapDay,
            updates = updates,
            showLogin = showLogin,
            attachmentPoolEntry = attachmentPoolEntry,
            historyList = model.historyList.collectAsState(),
            confirmSharedLinks = confirmSharedLinks,
            records = model.history.collectAsState(),
            chatSessions = model.chatSessions.collectAsState(),
            activeChatSession = model.activeChatSession.collectAsState(),
            messages = model.messages.collectAsState(),
            chatBusy = model.chatBusy.collectAsState(),
            accountAuthFlowOpen = accountAuthFlowOpen,
        )
        val poolEntry = attachmentPoolEntry.value
        // Only the first true branch is drawn: login over the pool, the pool over the import.
        when {
            showLogin.value -> Surface(Modifier.fillMaxSize(), color = recorderPale) {
                // Closing the auth flow hides the login only when a session now exists.
                AccountScreen(
                    backLocked = false,
                    loginOnly = true,
                    onAuthFlowChanged = { open -> if (!open && AccountSession.read(context) != null) showLogin.value = false },
                    onBack = { showLogin.value = false },
                )
            }
            poolEntry != null -> Surface(Modifier.fillMaxSize(), color = recorderPale) {
                AttachmentPoolScreen(
                    onBack = { attachmentPoolEntry.value = null },
                    onSelect = if (poolEntry == AttachmentPoolEntry.CHAT) { file ->
                        model.usePoolAttachment(file)
                        attachmentPoolEntry.value = null
                    } else null,
                    onDeleted = model::removePoolAttachmentFromDrafts,
                    onRenamed = model::renamePoolAttachmentInDrafts,
                )
            }
            importState.open -> Surface(Modifier.fillMaxSize(), color = recorderPale) {
                AudioImportScreen(importState, imports, onAdd = onPickAudio, onSubmit = { imports.submit() })
            }
        }
        if (loginPrompt.value) {
            RecorderAlertDialog(
                // A declined prompt drops the guest recording that asked for it.
                onDismissRequest = { loginPrompt.value = false; guestTranscriptionPath.value = null },
                title = { Text(stringResource(R.string.login_required)) },
                text = { Text(stringResource(R.string.login_free)) },
                confirmButton = {
                    RecorderTextButton(onClick = LoginPromptDismissAction(loginPrompt, showLogin)) { Text(stringResource(R.string.login)) }
                },
                dismissButton = {
                    RecorderTextButton(onClick = { loginPrompt.value = false; guestTranscriptionPath.value = null }) { Text(stringResource(R.string.cancel)) }
                },
            )
        }
        // The request is cleared before enqueuing; success refreshes the queue, failure shows the
        // message in the feedback card.
        sharedLinks.value?.let { request ->
            SharedMediaLinkConfirmation(
                request = request,
                onDismiss = { sharedLinks.value = null },
                onConfirm = {
                    sharedLinks.value = null
                    runCatching { ChatMediaImport(context).enqueueLinks(request.id, request.urls) }
                        .onSuccess { model.refreshQueue() }
                        .onFailure { RecorderFeedback.show(RecorderFailure("shared-links", it.message.orEmpty(), it.message.orEmpty())) }
                },
            )
        }
        TranscriptionConfirmation(model)
        LongAudioRetryDialog(model)
        // The view model's operation errors (chat, attachments, exports) reach the failure card.
        val operation by model.uiState.collectAsState()
        RecorderOperationErrorEffect(operation.error, operation.errorSummaryRes, model::clearError)
        TranscriptionQuotaFeedback(
            owner = AccountSession.scopedName(context, "recorder-pending"),
            loggedIn = AccountSession.read(context) != null,
            onUpgrade = openMembership,
        )
        UpdateHost(updates, model)
        CardErrorEffect(cardModel)
    }
}
