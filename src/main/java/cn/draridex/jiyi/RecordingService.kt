/*
 * Runs audio recording as a foreground service controlled entirely by intent actions: start,
 * pause/resume toggle, mark, rename, live-caption options and stop. startRecording launches a
 * coroutine that prepares the output file, caption journal and caption client, then builds and
 * starts a PcmRecording whose PCM callback feeds whichever caption client is current. A meter
 * runnable on the main handler publishes elapsed time and amplitudes to RecordingState every 100
 * ms and refreshes the notification once per second. stopRecording tears down the recorder and
 * captions, then either deletes a too-short file or adds it to the PendingRecordStore; a partial
 * wake lock is held only while capture is running and unpaused.
 */
package cn.draridex.jiyi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RecordingService : Service() {
    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "recorder-recording"
        const val ACTION_START = "cn.draridex.jiyi.START_RECORDING"
        const val ACTION_STOP = "cn.draridex.jiyi.STOP_RECORDING"
        const val ACTION_PAUSE = "cn.draridex.jiyi.PAUSE_RECORDING"
        const val ACTION_MARK = "cn.draridex.jiyi.MARK_RECORDING"
        const val ACTION_RENAME = "cn.draridex.jiyi.RENAME_RECORDING"
        const val EXTRA_SUBTITLE = "subtitle"
        const val ACTION_ENABLE_TRANSLATION = "cn.draridex.jiyi.ENABLE_TRANSLATION"
        const val ACTION_ENABLE_CAPTIONS = "cn.draridex.jiyi.ENABLE_CAPTIONS"
        const val ACTION_LIVE_OPTIONS = "cn.draridex.jiyi.LIVE_OPTIONS"
    }

    /**
     * Non-null exactly while a capture is running; most actions use it to decide whether a session
     * exists, and the recorder callbacks compare against it to ignore events arriving after stop.
     */
    internal var recorder: PcmRecording? = null
    private var segmentStart = 0L
    /**
     * Elapsed time frozen at the last pause; elapsed() falls back to it when no recorder exists,
     * and startRecording resets it to 0.
     */
    private var accumulated = 0L
    /**
     * Volatile because the onPcm callback reads it to offer audio while configureCaptions swaps or
     * clears the client.
     */
    @Volatile private var captions: LiveCaptionClient? = null
    private var captionJournal: LiveCaptionJournal? = null
    /**
     * SupervisorJob keeps a failing child, such as the quota check, from cancelling its siblings;
     * Main.immediate keeps service state on the main thread. onDestroy cancels the whole scope.
     */
    private val recordingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var startJob: Job? = null
    private var captionOptions: LiveCaptionOptions? = null
    private var liveActivation = RecordingLiveActivation()
    /**
     * Incremented on every caption reconfiguration and passed, with LiveCaptionState.generation,
     * to the text and segment callbacks of the new client.
     */
    @Volatile private var captionConfiguration = 0L
    private var outputFile: File? = null
    private var recordingStore: PendingRecordStore? = null
    private var transcriptionLanguage = ""
    private var recordingSubtitle = ""
    private var recordingWakeLock: PowerManager.WakeLock? = null
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Last whole second pushed to the notification; -1 makes the first meter tick always notify.
     */
    private var notificationSecond = -1L

    /**
     * Resources such as getString resolve through the context returned by AppLanguage.wrap.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    /**
     * Not bindable; all control arrives through onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private val meter = object : Runnable {
        override fun run() {
            // Once stopRecording clears recorder, the runnable ends without rescheduling itself.
            val current = recorder ?: return
            val currentState = RecordingState.state.value
            // Paused ticks and failed amplitude reads both record 0; a peak of 16384 maps to about
            // 0.5.
            val value = if (currentState.paused) 0f else runCatching { current.maxAmplitude / 32767f }.getOrDefault(0f)
            // Only the newest 48 samples are kept, roughly 4.8 seconds of meter history at one
            // tick per 100 ms.
            RecordingState.update(
                currentState.copy(
                    elapsedMs = elapsed(),
                    amplitudes = (currentState.amplitudes + value).takeLast(48)
                )
            )
            // Integer division means, for example, 2950 ms and 2990 ms both give second 2, so the
            // notification is rebuilt only when 3000 ms is reached.
            val second = elapsed() / 1_000
            if (notificationSecond != second) {
                notificationSecond = second
                updateRecordingNotification()
            }
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Creates the partial wake lock once and reuses it; with reference counting off, one release
     * frees it no matter how many acquires ran, and acquire is skipped when already held.
     */
    private fun holdRecordingCpu() {
        val lock = recordingWakeLock
            ?: getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:recording")
                .apply { setReferenceCounted(false) }
                .also { recordingWakeLock = it }
        if (!lock.isHeld) lock.acquire()
    }

    private fun releaseRecordingCpu() {
        recordingWakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
    }

    /**
     * Re-posts only while isRecording, so a tick arriving after the recording ends cannot bring
     * the notification back.
     */
    private fun updateRecordingNotification() {
        val state = RecordingState.state.value
        if (state.isRecording) {
            getSystemService(NotificationManager::class.java)!!
                .notify(NOTIFICATION_ID, recordingNotification(this, CHANNEL_ID, state))
        }
    }

    /**
     * The recorder's own duration wins whenever one exists; accumulated is used only without a
     * recorder.
     */
    private fun elapsed(): Long = recorder?.durationMs ?: accumulated

    /**
     * Flips between paused and running, pausing or resuming the recorder, the caption client and
     * the wake lock together.
     */
    private fun togglePause() {
        val current = recorder ?: return
        val state = RecordingState.state.value
        runCatching {
            if (state.paused) {
                current.resume()
                captions?.pause(false)
                holdRecordingCpu()
                segmentStart = SystemClock.elapsedRealtime()
            } else {
                // Elapsed time is read before pausing the recorder so the frozen value matches
                // what was on screen.
                val paused = elapsed()
                current.pause()
                captions?.pause(true)
                releaseRecordingCpu()
                accumulated = paused
            }
            // On resume accumulated still holds the paused value, so the displayed time does not
            // jump before the next meter tick.
            RecordingState.update(state.copy(paused = !state.paused, elapsedMs = accumulated))
            updateRecordingNotification()
        }.onFailure {
            RecordingState.update(
                state.copy(
                    error = it.localizedMessage ?: it.javaClass.simpleName,
                    errorSummaryRes = R.string.feedback_mark_failed
                )
            )
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Both actions need a running recorder and canActivate; translation passes true to
            // activate, plain captions pass false.
            ACTION_ENABLE_TRANSLATION, ACTION_ENABLE_CAPTIONS -> {
                if (recorder == null) { stopSelf(); return START_NOT_STICKY }
                if (!LiveCaptionState.state.value.canActivate) return START_NOT_STICKY
                liveActivation = liveActivation.activate(
                    intent?.action == ACTION_ENABLE_TRANSLATION
                )
                configureCaptions(LiveCaptionOptions.read(this))
            }
            ACTION_MARK -> {
                // Marks are ignored while idle or paused; each mark is the elapsed milliseconds at
                // that moment, e.g. 12340.
                if (recorder == null || RecordingState.state.value.paused) return START_NOT_STICKY
                val state = RecordingState.state.value
                RecordingState.update(state.copy(marks = state.marks + elapsed()))
                updateRecordingNotification()
            }
            ACTION_START -> {
                // Repeated starts are dropped while a recorder exists or a start job is still
                // active.
                if (recorder != null || startJob?.isActive == true) return START_NOT_STICKY
                startRecording()
            }
            ACTION_PAUSE -> togglePause()
            ACTION_RENAME -> {
                // Renaming is accepted during a pending start as well as during recording; the
                // subtitle is normalized before it is stored and published.
                if (recorder == null && startJob?.isActive != true) return START_NOT_STICKY
                recordingSubtitle = normalizeRecordingSubtitle(intent?.getStringExtra(EXTRA_SUBTITLE).orEmpty())
                RecordingState.update(RecordingState.state.value.copy(subtitle = recordingSubtitle))
            }
            ACTION_LIVE_OPTIONS -> {
                if (recorder == null) { stopSelf(); return START_NOT_STICKY }
                configureCaptions(LiveCaptionOptions.read(this))
            }
            // The pending start is cancelled first so it cannot create a recorder after the stop.
            ACTION_STOP -> { startJob?.cancel(); stopRecording(); stopSelf() }
        }
        return START_NOT_STICKY
    }

    private fun startRecording() {
        Diagnostics.event("recording.start")
        createChannel()
        // Reset so the first meter tick of the new recording always updates the notification.
        notificationSecond = -1L
        // Foreground status is entered synchronously, before the coroutine does any work, using an
        // empty snapshot.
        startForeground(
            NOTIFICATION_ID,
            recordingNotification(this, CHANNEL_ID, RecordingSnapshot())
        )
        startJob = recordingScope.launch {
            try {
            // check throws with the audio_capture_busy text as its message; the catch below maps
            // that message back to the resource.
            check(RecordingCardSession.get(application).preparePhoneCapture()) {
                    getString(R.string.audio_capture_busy)
            }
            recordingStore = PendingRecordStore(this@RecordingService)
            recordingSubtitle = RecordingNameDraft.consume(this@RecordingService)
            RecordingState.update(RecordingSnapshot(isPreparing = true, subtitle = recordingSubtitle))
            val directory = File(filesDir, "recordings").apply { mkdirs() }
            // A millisecond timestamp keeps file names distinct across quick restarts; Locale.US
            // keeps the digits ASCII.
            val name = SimpleDateFormat(
                "yyyyMMdd-HHmmss-SSS",
                Locale.US
            ).format(Date())
            transcriptionLanguage = TranscriptionLanguage.read(this@RecordingService)
            outputFile = File(directory, "${getString(R.string.recording_file_prefix)}-$name.mp3")
            // Activation is reset so each recording starts from the stored caption preferences
            // rather than a previous session's choice.
            liveActivation = RecordingLiveActivation()
            val liveOptions = liveActivation.options(LiveCaptionOptions.read(this@RecordingService))
            val liveOwner = AccountSession.scopedName(this@RecordingService, "live-captions")
            // The last flag is true only when scopedName returns something other than the bare
            // "live-captions" name.
            val liveRecordingQuotaCounting = LiveCaptionState.reset(
                liveOptions.source,
                liveOptions.target,
                liveOwner,
                liveOwner != "live-captions"
            )
            // Launched as a separate child so the start does not wait for the quota check.
            recordingScope.launch {
                LiveCaptionState.checkQuota(
                    this@RecordingService, liveRecordingQuotaCounting
                )
            }
            captionJournal = LiveCaptionJournal(outputFile!!)
            // Cleared so configureCaptions does not treat the new options as unchanged and skip
            // creating a client.
            captionOptions = null
            configureCaptions(liveOptions)
            // Only the built-in microphone is accepted; without one, error throws and the catch
            // reports recording_input_unavailable.
            val phone = getSystemService(AudioManager::class.java)!!
                .getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                ?: error(getString(R.string.recording_input_unavailable))
            // Captured so the callbacks can tell whether the recording they belong to is still the
            // current one.
            val activeOutputPath = outputFile!!.absolutePath
            val activeRecorder = PcmRecording(
                file = outputFile!!,
                onAudio = { pcm, offsetMs -> captions?.offer(pcm, offsetMs) },
                onError = { error ->
                    handler.post {
                        // A failure from a recorder that has already stopped, or from an earlier
                        // recording's file, is ignored.
                        if (recorder === null ||
                            RecordingState.state.value.filePath != activeOutputPath
                        ) return@post
                        val reason = if (error.message == "PHONE_ROUTE_LOST") {
                            R.string.recording_phone_route_lost
                        } else {
                            R.string.error_recording_interrupted
                        }
                        // Stopping comes first because stopRecording publishes its own state; the
                        // error written afterwards is not overwritten.
                        stopRecording()
                        RecordingState.update(
                            RecordingState.state.value.copy(
                                error = error.localizedMessage
                                    ?: error.javaClass.simpleName,
                                errorSummaryRes = reason
                            )
                        )
                        stopSelf()
                    }
                },
                preferredInput = phone,
                onInputConfirmed = { device ->
                    handler.post {
                        // Input changes count only while this same recording is still live;
                        // otherwise the event is dropped.
                        if (recorder !== null &&
                            RecordingState.state.value.isRecording &&
                            RecordingState.state.value.filePath == activeOutputPath
                        ) {
                            val phoneConfirmed = device?.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
                            RecordingState.update(
                                RecordingState.state.value.copy(
                                    inputName = if (phoneConfirmed) {
                                        getString(R.string.headset_phone)
                                    } else {
                                        ""
                                    }
                                )
                            )
                            // Reports both the recording flag and whether the device is the
                            // built-in microphone.
                            RecordingInputSelection.phoneCaptureConfirmed(
                                RecordingState.state.value.isRecording,
                                phoneConfirmed
                            )
                        }
                    }
                },
                phoneAudioSource = 6
            )
            recorder = activeRecorder
            recorder!!.start()
            // Resets the paused total so elapsed() from a previous session cannot leak into this
            // one.
            accumulated = 0
            holdRecordingCpu()
            segmentStart = SystemClock.elapsedRealtime()
            // A fresh snapshot replaces the starting state, dropping any marks, errors or
            // amplitudes left from before.
            RecordingState.update(RecordingSnapshot(
                isRecording = true,
                filePath = outputFile!!.absolutePath,
                startedAt = System.currentTimeMillis(),
                transcriptionLanguage = transcriptionLanguage,
                subtitle = recordingSubtitle
            ))
            handler.post(meter)
        } catch (e: Exception) {
            // The message doubles as a key: it is compared against known resource strings below to
            // choose errorRes.
            val reason = e.localizedMessage ?: getString(R.string.error_recording)
            releaseRecordingCpu()
            recorder?.release()
            recorder = null
            captions?.stop()
            captions = null
            // Cancellation, as from ACTION_STOP during start, resets to an empty snapshot with no
            // error shown.
            RecordingState.update(
                if (e is CancellationException) RecordingSnapshot() else RecordingSnapshot(
                error = reason,
                errorSummaryRes = when (reason) {
                    getString(R.string.recording_input_unavailable) ->
                        R.string.recording_input_unavailable
                    getString(R.string.audio_capture_busy) -> R.string.audio_capture_busy
                    else -> R.string.error_recording
                }
                )
            )
            stopSelf()
        }
        }
    }

    /**
     * Returns early without a record store, a linked account, a logged-in session or remaining
     * quota; otherwise it replaces the caption client when the effective options change.
     */
    private fun configureCaptions(preferences: LiveCaptionOptions) {
        val store = recordingStore ?: return
        if (store.accountOwner.isBlank() || AccountSession.read(this) == null) return
        if (LiveCaptionState.state.value.quotaExhausted) return
        val options = liveActivation.options(preferences)
        // Identical options keep the current client running.
        if (captionOptions == options) return
        val previousTarget = captionOptions?.target
        captionOptions = options
        val configuration = ++captionConfiguration
        val generation = LiveCaptionState.generation
        val previous = captions
        // When the target language changes, the last final caption segments
        // are handed to the new client as history.
        val history = if (options.target.isEmpty() || previousTarget == options.target) {
            emptyList()
        } else {
            // For example, with 20 final non-blank segments only the last 8 are passed on.
            LiveCaptionState.state.value.segments
                .filter { it.final && it.text.isNotBlank() }
                .takeLast(8)
        }
        // Cleared before the old client stops so onPcm stops feeding it immediately.
        captions = null
        LiveCaptionState.configure(options)
        previous?.stop()
        // Disabled options leave captions null after the old client has been stopped.
        if (!options.enabled) return
        val connected = runCatching {
            LiveCaptionClient(
                context = this, options = options,
                journal = checkNotNull(captionJournal),
                onStatus = recordingLiveCaptionText(
                    generation, this@RecordingService, configuration
                ),
                onSegment = recordingLiveCaptionSegment(
                    generation, this@RecordingService, configuration
                ),
                backfill = history
            ).also {
                // A client created while recording is paused starts paused so it receives no audio
                // state mismatch.
                if (RecordingState.state.value.paused) it.pause(true)
            }
        }.onFailure { LiveCaptionState.status("unavailable") }
        captions = connected.getOrNull()
    }

    /**
     * Status callback for a caption client; it forwards only while the recording generation and
     * caption configuration it was built for are still current.
     */
    private fun recordingLiveCaptionText(generation: Long, service: RecordingService, configuration: Long): (String) -> Unit = { status ->
        if (LiveCaptionState.generation == generation && service.captionConfiguration == configuration) LiveCaptionState.status(status)
    }

    /** Segment callback for a caption client, guarded like recordingLiveCaptionText. */
    private fun recordingLiveCaptionSegment(generation: Long, service: RecordingService, configuration: Long): (LiveSegment) -> Unit = { segment ->
        if (LiveCaptionState.generation == generation && service.captionConfiguration == configuration) LiveCaptionState.accept(segment)
    }

    fun stopRecording() {
        Diagnostics.event("recording.stop")
        // Released before the recorder check so the wake lock is freed even when no recorder
        // exists.
        releaseRecordingCpu()
        val current = recorder ?: return
        handler.removeCallbacks(meter)
        val file = outputFile
        // The snapshot is taken before stopping so marks, start time and elapsed time reflect the
        // moment of stop.
        val stopped = RecordingState.state.value.copy(elapsedMs = elapsed())
        // A failing stop is captured rather than thrown, so cleanup and saving below still run.
        val error = runCatching { current.stop() }.exceptionOrNull()
        captions?.stop(); captions = null
        current.release(); recorder = null
        val store = recordingStore ?: error("Required value was null.")
        recordingStore = null
        val linked = store.accountOwner.isNotBlank()
        // When shouldDiscardRecording accepts the duration, the file is deleted, state is cleared
        // and nothing is stored.
        if (stopped.elapsedMs.shouldDiscardRecording()) {
            file?.delete(); outputFile = null
            RecordingState.update(RecordingSnapshot())
            RecordingNotice.show(R.string.recording_too_short)
            stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }
        // After a failed stop an existing file is still kept: it is added, then looked up by path
        // and tagged with the interrupted error.
        if (error != null && file?.exists() == true) {
            val name = file.name
            store.add(
                file,
                name,
                stopped.marks,
                stopped.startedAt,
                stopped.elapsedMs,
                transcriptionLanguage = transcriptionLanguage,
                customSubtitle = recordingSubtitle,
                honorAutoProcess = linked,
                offerTranscription = linked
            )
            store.load()
                .firstOrNull { it.path == file.absolutePath }
                ?.let {
                    store.update(
                        it.copy(
                            error = getString(R.string.error_recording_interrupted)
                        )
                    )
                }
        }
        // A clean stop adds the file without any error.
        if (error == null && file != null) {
            val name = file.name
            store.add(
                file,
                name,
                stopped.marks,
                stopped.startedAt,
                stopped.elapsedMs,
                transcriptionLanguage = transcriptionLanguage,
                customSubtitle = recordingSubtitle,
                honorAutoProcess = linked,
                offerTranscription = linked
            )
        }
        // On failure filePath is blanked and errorRes set; on success errorRes is 0 and
        // errorMessage empty.
        RecordingState.update(stopped.copy(
            isRecording = false,
            filePath = if (error == null) file?.absolutePath ?: "" else "",
            error = error?.localizedMessage ?: error?.javaClass?.simpleName.orEmpty(),
            paused = false,
            errorSummaryRes = if (error != null) R.string.error_recording_interrupted else 0
        ))
        // Removes the recording notification as well as ending foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The pending start is cancelled before stopping so no recorder is created during teardown.
     */
    override fun onDestroy() {
        startJob?.cancel()
        releaseRecordingCpu()
        if (recorder != null) stopRecording()
        // Cancelling the scope also ends the quota check and any caption work launched in it.
        recordingScope.cancel()
        super.onDestroy()
    }

    private fun createChannel() {
        // Low importance keeps the ongoing notification silent; recreating an existing channel
        // with the same id on every start does not add a duplicate.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_recording), NotificationManager.IMPORTANCE_LOW)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
    }
}

/** Shortest recording that is kept; anything shorter is deleted with a recording_too_short notice. */
internal const val MIN_SAVED_RECORDING_MS = 1_000L

/** True for a duration, in milliseconds, too short to keep as a recording. */
internal fun Long.shouldDiscardRecording(): Boolean = this < MIN_SAVED_RECORDING_MS
