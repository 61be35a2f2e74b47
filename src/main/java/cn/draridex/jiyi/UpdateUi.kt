/*
 * Shows app-update prompts and drives the update flow. UpdateHost collects the update controller's
 * state and the recorder's busy flags, and runs update checks on every resume and once a minute
 * while resumed. From the server minimum and the release minimum it decides whether the blocking
 * RequiredUpdateScreen replaces the app or the optional UpdateAvailableDialog appears. It also
 * starts installation by itself for a pending required release once nothing is busy.
 * downloadUpdate picks install or download from the state's readyPath, and UpdateSettings exposes
 * the same controller as a manual check button.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.draw.drawWithContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Returns true only when it has drawn the blocking required-update screen, and false in every
 * other case, including when only the optional dialog is shown.
 */
@Composable
fun UpdateHost(updates: UpdateController, model: RecorderViewModel): Boolean {
    val state by updates.state.collectAsState()
    val uiState = model.uiState.collectAsState()
    // derivedStateOf over the collected State means readers recompose only when the boolean flips,
    // not on every other uiState change.
    val recording by remember(uiState) { derivedStateOf { uiState.value.isRecording } }
    // Processing and exporting count as activity too, so updates never interrupt them.
    val activity by remember(uiState) { derivedStateOf { uiState.value.let { it.isRecording || it.isProcessing || it.isExporting } } }
    val chatBusy by model.chatBusy.collectAsState()
    // An ongoing chat request also blocks prompts and automatic installation.
    val busy = activity || chatBusy
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is keyed on lifecycle and controller, so a new owner or controller replaces it
    // and onDispose removes the old one. On each ON_RESUME it resumes any interrupted installation
    // before checking again.
    DisposableEffect(lifecycle, updates) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                updates.resumeInstallation()
                updates.check()
            }
        }
        lifecycle.addObserver(observer)
        // Also checks right away when the effect starts while the screen is already resumed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            updates.check()
        }
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Polling waits a full minute before its first check and only checks while resumed. The loop
    // ends when this effect leaves composition or the controller changes.
    LaunchedEffect(updates) {
        delay(60_000L)
        while (true) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                updates.check()
            }
            delay(60_000L)
        }
    }
    val release = state.release
    val serverMinimum by AndroidClientVersion.serverMinimum.collectAsState()
    // Example: server minimum 90 and release minimum 95 give 95, and 94 < 95 makes the update
    // required. With no release and a server minimum of 0, nothing is required.
    val requiredVersion = maxOf(serverMinimum, release?.minimumCode ?: 0)
    // 94 is the version code of the installed build.
    val required = 94 < requiredVersion
    // A release qualifies only if it reaches the required version. With a minimum of 96 and a
    // release at 95 this is null, so the screen offers a fresh check instead of a download.
    val requiredRelease = release?.takeIf { it.versionCode >= requiredVersion }
    // When the server demands a newer build than this one, the check also considers beta releases.
    LaunchedEffect(serverMinimum) {
        if (serverMinimum > 94) updates.check(refresh = true)
    }
    var promptVisible by remember { mutableStateOf(false) }
    // A failure detail hides the prompt and goes to the recorder feedback surface, while a plain
    // message becomes a toast. clearMessage blanks the message, so the effect re-runs and does
    // nothing.
    LaunchedEffect(state.message, state.failureDetail) {
        if (state.message.isNotBlank()) {
            if (state.failureDetail.isNotBlank()) {
                promptVisible = false
                updates.dismiss()
                RecorderFeedback.show(RecorderFailure("app-update", state.failureDetail, state.message))
            } else {
                TopToast.show(state.message)
            }
            updates.clearMessage()
        }
    }
    LaunchedEffect(release, busy, state.manual, state.checking) {
        // Today's ISO date is compared with lastShownDay inside shouldPromptUpdate, and markShown
        // records the showing. A manual check or a change in busy re-runs the decision.
        if (release != null && shouldPromptUpdate(release, 94, state.manual, LocalDate.now().toString(), state.lastShownDay, busy)) {
            promptVisible = true
            updates.markShown()
        }
        // Hides the prompt once there is no release or it is no longer available for build 94.
        if (release == null || !release.available(94)) promptVisible = false
    }
    // lifecycle.currentState is a plain read, so this key is refreshed only when UpdateHost
    // recomposes. Installation starts automatically only for a qualifying required release and
    // only while idle and resumed.
    LaunchedEffect(state.pendingInstall, busy, lifecycle.currentState, requiredRelease) {
        if (
            state.pendingInstall &&
            requiredRelease != null &&
            !busy &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            updates.install(context)
        }
    }
    if (required) {
        BackHandler(enabled = false) {}
        // Pressing during a recording first stops the recording. Without a qualifying release it
        // forces a check, and otherwise it downloads or installs.
        RequiredUpdateScreen(state = state, release = requiredRelease, busy = busy, recording = recording, onUpdate = { if (recording) model.stopRecording() else if (requiredRelease == null) updates.check(true) else downloadUpdate(updates, state) }, onExit = {
            var current = context
            while (current is ContextWrapper && current !is Activity) current = current.baseContext
            (current as? Activity)?.finishAffinity()
        })
        return true
    }
    // promptVisible is not reset while busy, so the dialog reappears once the recorder and chat go
    // idle.
    if (promptVisible && !busy && release != null) {
        UpdateAvailableDialog(state = state, release = release, onDismiss = {
            promptVisible = false
            updates.dismiss()
        }, onDownload = { downloadUpdate(updates, state) })
    }
    return false
}

/**
 * A non-blank readyPath means the package is already downloaded, so the button installs it instead
 * of downloading again.
 */
private fun downloadUpdate(controller: UpdateController, state: AppUpdateState) {
    if (state.readyPath.isNotBlank()) controller.requestInstallation() else controller.download()
}

/**
 * Clamps before scaling: 42 gives 0.42, 150 gives 1.0 and -5 gives 0.0.
 */
fun updateDownloadProgressFraction(progress: Int): Float = progress.coerceIn(0, 100) / 100f

@Composable
private fun UpdateProgressButtonLabel(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = color,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}

/**
 * Draws the label twice: once in the container text colour over the track, and once in the
 * on-primary colour, clipped to the filled width. The text colour therefore switches exactly at
 * the edge of the fill. Accessibility reports the target progress, and the overlay copy has its
 * semantics cleared so the label is read once.
 */
@Composable
fun RequiredUpdateProgressButton(text: String, progress: Int, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val target = updateDownloadProgressFraction(progress)
    // Fill changes ease over 220 ms instead of jumping at each progress update.
    val fraction by animateFloatAsState(target, tween(220, easing = FastOutSlowInEasing), label = "updateDownloadFill")
    val track = colors.primaryContainer
    val fill = colors.primary
    val fillContent = colors.onPrimary
    val emptyContent = colors.onPrimaryContainer
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(target, 0f..1f) },
        shape = recorderActionShape,
        color = track,
        border = BorderStroke(1.dp, fill.copy(alpha = 0.25f))
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .drawBehind {
                    // Uses the animated fraction, the same value the clip below uses, so fill and
                    // text stay aligned.
                    val width = size.width * fraction
                    if (width > 0f) drawRect(fill, topLeft = Offset.Zero, size = Size(width, size.height))
                }
        ) {
            UpdateProgressButtonLabel(text, emptyContent)
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .matchParentSize()
                    .clearAndSetSemantics { }
                    .drawWithContent {
                        val width = size.width * fraction
                        if (width > 0f) {
                            // Only the part of the overlay label left of the fill edge is drawn.
                            clipRect(right = width) { this@drawWithContent.drawContent() }
                        }
                    }
            ) { UpdateProgressButtonLabel(text, fillContent) }
        }
    }
}

@Composable
fun RequiredUpdateScreen(state: AppUpdateState, release: AppRelease?, busy: Boolean, recording: Boolean, onUpdate: () -> Unit, onExit: () -> Unit) {
    RecorderStatusBar(recorderPale)
    val context = LocalContext.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LoginBackdrop()
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
            val scroll = rememberScrollState()
            // The inner column's minimum height equals the viewport height, so short content sits
            // vertically centred and long content scrolls.
            Column(Modifier.fillMaxSize().verticalScroll(scroll), horizontalAlignment = Alignment.CenterHorizontally) {
                Column(
                    Modifier.widthIn(max = 480.dp).fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight).padding(horizontal = 32.dp, vertical = 40.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                Text(stringResource(R.string.update_required_title), color = recorderDarkGreen, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = 40.sp)
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(if (busy) R.string.update_required_busy else R.string.update_required_body),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
                if (release != null) {
                    Spacer(Modifier.height(24.dp))
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = recorderSurface.copy(alpha = .92f)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(stringResource(R.string.update_found_title, release.version), color = recorderDarkGreen, fontWeight = FontWeight.SemiBold)
                            Text(release.notes(AppLanguage.resultLanguage(context)), color = recorderMuted)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
                // Priority order matters: recording, then busy, then downloading, then a ready
                // install, then download. Example: a download in progress while saving shows the
                // waiting text.
                val label = when {
                    recording -> stringResource(R.string.update_save_recording)
                    busy -> stringResource(R.string.update_wait_saving)
                    state.downloading -> stringResource(R.string.update_downloading_percent, state.progress)
                    state.readyPath.isNotBlank() && release != null -> stringResource(R.string.update_install)
                    else -> stringResource(R.string.update_download)
                }
                // The progress bar button has no click action, so it appears only while
                // downloading and idle.
                if (state.downloading && !recording && !busy) {
                    RequiredUpdateProgressButton(label, state.progress)
                } else {
                    RecorderActionButton(
                        text = label,
                        onClick = onUpdate,
                        enabled = (recording || !busy) && !state.downloading,
                        loading = release == null && state.checking
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Exiting is blocked while saving or downloading.
                RecorderActionButton(stringResource(R.string.update_exit_app), onExit, enabled = !busy && !state.downloading)
                }
            }
        }
    }
}

@Composable
fun UpdateAvailableDialog(state: AppUpdateState, release: AppRelease, onDismiss: () -> Unit, onDownload: () -> Unit) {
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_found_title, release.version)) },
        text = {
            val language = AppLanguage.resultLanguage(LocalContext.current)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Falls back to a generic recommendation when the release has no notes in the
                // result language.
                Text(release.notes(language).ifBlank { stringResource(R.string.update_recommend_note) })
                if (state.downloading) {
                    LinearProgressIndicator(progress = { updateDownloadProgressFraction(state.progress) }, modifier = Modifier.fillMaxWidth(), color = recorderDarkGreen, trackColor = recorderSoftGreen)
                    Text(stringResource(R.string.update_downloading_percent, state.progress), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                }
            }
        },
        confirmButton = { RecorderTextButton(onDownload, enabled = !state.downloading) { Text(stringResource(if (state.readyPath.isNotBlank()) R.string.update_install else R.string.update_download)) } },
        dismissButton = { RecorderTextButton(onDismiss) { Text(stringResource(android.R.string.cancel)) } }
    )
}

@Composable
fun UpdateSettings(updates: UpdateController) {
    val state by updates.state.collectAsState()
    RecorderActionButton(
        text = stringResource(R.string.update_check),
        onClick = { updates.check(true) },
        enabled = !state.downloading,
        loading = state.checking,
        secondary = !(state.readyPath.isNotBlank() || state.downloading)
    )
    if (state.downloading) Text(stringResource(R.string.update_downloading_progress, state.progress), color = recorderMuted)
    if (state.readyPath.isNotBlank()) RecorderActionButton(stringResource(R.string.update_install_ready), { updates.requestInstallation() })
}
