/*
 * Hosts the Compose recorder UI and turns incoming intents into UI state. Notification extras
 * become either a stop-confirmation request or a counter bump that asks the app to open the
 * recording card. Content shares become sharedAudio, which is passed to RecorderApp. Both onCreate
 * and onNewIntent read these extras. onCreate also checks IncomingShareGuard, keyed by task and
 * intent, so a share already consumed is not shown again. The dismiss callback given to
 * RecorderApp marks that key consumed, clears the share and swaps in a plain intent. Documents
 * exported by the view model are shared through a chooser and then consumed.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    /**
     * This is Compose state, so setting or clearing it recomposes RecorderApp with or without the
     * share.
     */
    private var sharedAudio: Intent? by mutableStateOf(null)
    /**
     * This is a plain field, set only in onCreate. A share arriving through onNewIntent leaves it
     * null, so dismissing that share marks no key consumed.
     */
    private var pendingCreateShareKey: String? = null
    /**
     * This holds the recording start time taken from the notification. The dialog shows only while
     * a recording with the same start time is active.
     */
    private var confirmStopFor: Long? by mutableStateOf(null)
    /**
     * This is a counter rather than a flag, so repeated requests still change the value
     * RecorderApp sees. For example, two taps move it from 0 to 1 to 2.
     */
    private var openCardRequest by mutableIntStateOf(0)

    /**
     * Each extra is removed after it is read, so reading the same Intent object again does not
     * repeat the action.
     */
    private fun readNotificationAction(value: Intent) {
        if (value.hasExtra("confirm_recording_stop_started_at")) {
            confirmStopFor = value.getLongExtra("confirm_recording_stop_started_at", -1L)
            value.removeExtra("confirm_recording_stop_started_at")
        }
        if (intentOpensRecordingCard(value)) {
            openCardRequest += 1
            value.removeExtra("cn.draridex.jiyi.OPEN_RECORDING_CARD")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced first, so later reads of intent, including a recreation, see the
        // newest one.
        setIntent(intent)
        LauncherLanguage.sync(this)
        readNotificationAction(intent)
        val shareAction = intent.hasShareActionForDiagnostics()
        if (shareAction) {
            Diagnostics.event(
                "share.intent",
                shareIntentDiagnosticCode(
                    source = "new",
                    intent = intent,
                    restored = false,
                    consumed = false,
                ),
            )
        }
        // A new content share replaces any current share.
        if (intent.isContentShare()) {
            pendingCreateShareKey = null
            sharedAudio = intent
        } else {
            // Any other intent ends the pending share; its key is marked consumed so a replay is ignored.
            pendingCreateShareKey?.let { IncomingShareGuard.markConsumed(this, it) }
            pendingCreateShareKey = null
            sharedAudio = null
        }
    }

    /**
     * The base context is wrapped with the app language before any resources are resolved through
     * it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Light bar styles keep the status and navigation bar icons dark.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )
        super.onCreate(savedInstanceState)
        // A weak reference lets the activity be collected after it is destroyed, even though the
        // holder outlives it.
        PlatformMediaResolver.activity = WeakReference(this)
        // Keep the launcher icon alias in line with the app language.
        LauncherLanguage.sync(this)
        HeadsetBatteryMonitor.start(applicationContext)
        readNotificationAction(intent)
        // A non-null bundle means the activity was restored rather than freshly launched.
        val recreated = savedInstanceState != null
        val shareKey = IncomingShareGuard.keyFor(taskId, intent)
        // A null key counts as never consumed.
        val alreadyConsumed = shareKey != null && IncomingShareGuard.isConsumed(this, shareKey)
        if (intent.hasShareActionForDiagnostics()) {
            Diagnostics.event(
                "share.intent",
                shareIntentDiagnosticCode(
                    source = "create",
                    intent = intent,
                    restored = recreated,
                    consumed = alreadyConsumed,
                ),
            )
        }
        // A share already consumed in this task is not shown again.
        if (!alreadyConsumed && intent.isContentShare(recreated)) {
            pendingCreateShareKey = shareKey
            sharedAudio = intent
        }
        setContent {
            RecorderTheme {
                val viewModel: RecorderViewModel = viewModel()
                CloudSyncEffects(viewModel.historyRepository)
                // The dialog hides if recording stopped or a different recording started.
                // confirmStopFor itself stays set until Continue is pressed.
                confirmStopFor?.let { startedAt ->
                    val state by RecordingState.state.collectAsState()
                    if (state.isRecording && startedAt == state.startedAt) {
                        RecordingStopConfirmation(
                            elapsedMs = state.elapsedMs,
                            onContinue = {
                                confirmStopFor = null
                            },
                            onStop = viewModel::stopRecording,
                        )
                    }
                }
                val imports: AudioImportModel = viewModel()
                val context = LocalContext.current
                val exportedFile by viewModel.exportedFile.collectAsState()
                val shareDocumentTitle = stringResource(R.string.share_document)
                // GetMultipleContents returns a list of URIs, which may be empty if the picker is
                // cancelled. The list is handed straight to imports.add.
                val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
                    imports.add(it)
                }
                val startRecording = rememberRecordingStart { viewModel.requestRecording() }
                // This effect restarts whenever exportedFile changes. A null value does nothing.
                LaunchedEffect(exportedFile) {
                    exportedFile?.let { exported ->
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.files",
                            exported,
                        )
                        // Only a docx extension gets the Word type. Any other extension, pptx or
                        // not, is labelled as a presentation.
                        val mimeType = if (exported.extension == "docx") {
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        } else {
                            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                        }
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = mimeType
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    // This grants the receiving app read access to the content URI
                                    // for this share.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                },
                                shareDocumentTitle,
                            ),
                        )
                        // This is called right after the chooser is started, not after the user
                        // picks a target.
                        viewModel.consumeExport()
                    }
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .dismissKeyboardOnBackgroundTap(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    RecorderApp(
                        viewModel,
                        imports,
                        { pickAudio.launch("audio/*") },
                        startRecording,
                        sharedAudio,
                        {
                            // The dismiss callback marks only the key set in onCreate as consumed.
                            pendingCreateShareKey?.let { IncomingShareGuard.markConsumed(this@MainActivity, it) }
                            pendingCreateShareKey = null
                            sharedAudio = null
                            // A plain intent replaces the share intent, so later reads of intent
                            // no longer carry the share.
                            setIntent(Intent(this@MainActivity, MainActivity::class.java))
                        },
                        openCardRequest,
                    )
                    // Despite the name, the toast host is aligned to the bottom centre.
                    TopToastHost(Modifier.align(Alignment.BottomCenter))
                    // Hosted after RecorderApp so the notice draws above the app content.
                    RecordingNoticeHost()
                    // This host is placed last in the Box, so it draws above the hosts before it.
                    RecorderFeedbackHost()
                }
            }
        }
    }

}
