/*
 * Runs a foreground service that previews a recording happening on a connected card while the
 * app's own recorder is idle. onStartCommand goes foreground once, then observes the card model's
 * state, also re-triggered by the app recorder's state. observe stops the service when the card is
 * no longer recording, resets per-session state when the start time or account owner changes, and
 * switches audio between paused and live. Card audio goes through a decoder into offer, which
 * feeds PCM to the live caption client; when the audio policy reports a fallback, tickAudio
 * captures from the phone microphone instead. Generation counters let late callbacks from replaced
 * decoders, microphones and caption clients drop their work, while a meter coroutine publishes a
 * snapshot every 100 ms.
 */
package cn.draridex.jiyi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.evmevel.sdk.AudioCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class CardRecordingPreviewService : Service() {
    companion object {
        /**
         * Actions handled in onStartCommand: LIVE_OPTIONS only re-reads caption options, the two
         * enable actions first mark translation or captions active, and RETRY_AUDIO re-allows a
         * microphone attempt.
         */
        const val LIVE_OPTIONS = "card-preview-options"
        const val ENABLE_TRANSLATION = "card-preview-translation"
        const val ENABLE_CAPTIONS = "card-preview-captions"
        const val RETRY_AUDIO = "card-preview-retry-audio"
        /**
         * Used both as the foreground notification id and as the PendingIntent request code.
         */
        private const val ID = 209
        private const val CHANNEL = "card-recording-preview"
    }

    /**
     * All state is changed on the main thread, and decoder, microphone and caption callbacks hop
     * back through scope.launch; SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var model: RecordingCardModel? = null
    private var observation: Job? = null
    private var meter: Job? = null
    private var decoder: CardRealtimeAudioDecoder? = null
    private var microphone: MemoryMicrophoneCapture? = null
    private var lock: PowerManager.WakeLock? = null
    /**
     * Holds the card's recordingStartedAt for the previewed session; observe stops the service on
     * values of zero or less, so a live session never matches the initial 0.
     */
    private var session = 0L
    /**
     * Bumped by stopAudio and on every resume; the previewAudio lambda and decoder callbacks
     * capture it and drop their data once it changes.
     */
    private var audioGeneration = 0L
    private var microphoneGeneration = 0L
    /**
     * Limits phone capture to one attempt per resume, retry or card audio arrival, which are the
     * places that reset it.
     */
    private var microphoneAttempted = false
    private val audio = CardPreviewAudioPolicy()
    /**
     * Starts true so the first observe with recording == 1 takes the resume branch.
     */
    private var paused = true
    @Volatile private var captions: LiveCaptionClient? = null
    private var options: LiveCaptionOptions? = null
    private var captionConfiguration = 0L
    /**
     * Latest PCM peak, which the meter turns into an amplitude; zeroed whenever audio stops or a
     * fallback begins.
     */
    private var peak = 0
    private var owner = ""
    private val ownerCache = CardPreviewOwnerCache()
    private val accountPrefs by lazy { getSharedPreferences("account-session", MODE_PRIVATE) }
    private var activation = RecordingLiveActivation()

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service runs only while a preview model exists and the app recorder is neither
        // recording nor preparing.
        val next = CardRecordingPreview.model ?: return START_NOT_STICKY.also { stopSelf() }
        val recorder = RecordingState.state.value
        if (recorder.isRecording || recorder.isPreparing) return START_NOT_STICKY.also { stopSelf() }
        if (CardRecordingPreview.running.not()) {
            try {
                getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                    NotificationChannel(CHANNEL, getString(R.string.notification_channel_recording), NotificationManager.IMPORTANCE_LOW)
                )
                // Starts with the connected-device type only; the microphone type is added in
                // tickAudio just before phone capture.
                ServiceCompat.startForeground(
                    this,
                    ID,
                    notification(RecordingSnapshot()),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
                CardRecordingPreview.running = true
            } catch (_: Exception) {
                CardRecordingPreview.fail()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // A new model cancels the old observation and audio; combining with RecordingState re-runs
        // observe when the app recorder changes, though only the card value is passed.
        if (model != next) {
            observation?.cancel()
            stopAudio()
            model = next
            observation = scope.launch {
                combine(next.state, RecordingState.state) { card, recorder -> card }
                    .collectLatest(::observe)
            }
        }
        when (intent?.action) {
            RETRY_AUDIO -> {
                microphoneAttempted = false
                CardRecordingPreview.clearFailure()
                tickAudio()
            }
            ENABLE_TRANSLATION, ENABLE_CAPTIONS -> {
                activation = activation.activate(intent.action == ENABLE_TRANSLATION)
                configureCaptions()
            }
            LIVE_OPTIONS -> configureCaptions()
        }
        return START_NOT_STICKY
    }

    private fun observe(card: CardUiState) {
        // Recording value 1 is live and 2 is paused; any other value, a disconnect, an OTA update
        // or a missing start time ends the preview.
        if (card.connected.not() || card.ota.active || (card.info?.recording in setOf(1, 2)).not() || card.recordingStartedAt <= 0L) {
            stopSelf(); return
        }
        val recorder = RecordingState.state.value
        if (recorder.isRecording || recorder.isPreparing || card.info == null) {
            stopSelf(); return
        }
        val recording = checkNotNull(card.info).recording
        val nextOwner = currentOwner()
        // A new start time or owner resets everything, for example when the card begins a new
        // recording; options is set to null so configureCaptions always rebuilds from the saved
        // options.
        if (session != card.recordingStartedAt || owner != nextOwner) {
            stopAudio(); captions?.stop(); captions = null
            session = card.recordingStartedAt
            owner = nextOwner
            activation = RecordingLiveActivation()
            options = null
            audio.reset(SystemClock.elapsedRealtime())
            val saved = LiveCaptionOptions.read(this)
            LiveCaptionState.reset(saved.source, "", owner)
            CardRecordingPreview.update(RecordingSnapshot())
            configureCaptions()
        }
        if (recording == 2) {
            // stopAudio sets paused, so this branch runs once per pause and leaves the captions
            // client alive but paused.
            if (paused.not()) { stopAudio(); captions?.pause(true) }
        } else if (paused) {
            paused = false
            audio.restart(SystemClock.elapsedRealtime())
            microphoneAttempted = false
            CardRecordingPreview.source(CardPreviewSource.WAITING)
            // Captured before the decoder is built so the decoder and the payload lambda share one
            // generation.
            val generation = ++audioGeneration
            decoder = newDecoder(generation)
            model?.previewAudio = PreviewAudio@{ payload ->
                // Only MP3 (or unidentified) card streams are decoded for the live preview.
                val codec = model?.state?.value?.info?.codec ?: return@PreviewAudio
                if (generation != audioGeneration || paused || validSession().not() || (codec == AudioCodec.MP3 || codec == AudioCodec.UNKNOWN).not()) return@PreviewAudio
                // A decoder that rejects input is replaced and the payload retried once.
                if (decoder?.offer(payload) == false) {
                    decoder?.close()
                    decoder = newDecoder(generation)
                    decoder?.offer(payload)
                }
            }
            // Not reference-counted, so the single release in stopAudio frees it; acquired without
            // a timeout.
            lock = getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:card-live-audio").apply {
                setReferenceCounted(false); acquire()
            }
            captions?.pause(false)
        }
        // Launched once and kept across pauses; it ends only when the model or its state is null,
        // or on cancel.
        if (meter?.isActive != true) meter = scope.launch {
            var lastSecond = -1L
            while (isActive) {
                val source = model ?: break
                val card = source.state?.value ?: break
                tickAudio()
                val recorder = CardRecordingPreview.state.value
                val snapshot = cardRecordingSnapshot(card, recorder, SystemClock.elapsedRealtime())
                val updated = snapshot.copy(
                    amplitudes = (recorder.amplitudes + if (snapshot.paused) 0f else peak.toFloat() / Short.MAX_VALUE).takeLast(48)
                )
                CardRecordingPreview.update(updated)
                // Re-posts the notification once per elapsed second, e.g. at 12 340 ms it shows 12
                // and waits until 13 000 ms.
                if (lastSecond != updated.elapsedMs / 1000) {
                    lastSecond = updated.elapsedMs / 1000
                    getSystemService(NotificationManager::class.java)!!.notify(ID, notification(updated))
                }
                delay(100)
            }
        }
    }

    /**
     * The first decoded card PCM makes the card the source: the phone microphone is stopped,
     * failures are cleared and the attempt flag is reset.
     */
    private fun newDecoder(generation: Long): CardRealtimeAudioDecoder = CardRealtimeAudioDecoder(scope) { pcm ->
        scope.launch {
            if (generation != audioGeneration || paused || validSession().not()) return@launch
            audio.card(SystemClock.elapsedRealtime())
            stopMicrophone()
            microphoneAttempted = false
            CardRecordingPreview.needMicrophone(false)
            CardRecordingPreview.clearFailure()
            CardRecordingPreview.source(CardPreviewSource.CARD)
            offer(pcm)
        }
    }

    private fun configureCaptions() {
        // Merges saved options with the activation state; equal options make repeated intents a
        // no-op.
        val actual = activation.options(LiveCaptionOptions.read(this))
        if (options == actual) return
        val previousTarget = options?.target
        options = actual
        // Callbacks check both counters, so a replaced client or a reset LiveCaptionState cannot
        // post status or segments.
        val configuration = ++captionConfiguration
        val generation = LiveCaptionState.generation
        // A new translation target is seeded with the latest finished segments.
        val seed = if (actual.target.isNotEmpty() && previousTarget != actual.target) {
            LiveCaptionState.state.value.segments.filter { it.final && it.text.isNotBlank() }.takeLast(8)
        } else emptyList()
        captions?.stop(); captions = null
        LiveCaptionState.configure(actual)
        if (!actual.enabled) return
        // A constructor failure leaves no client and reports the status "unavailable"; a client
        // built while the card is paused starts paused.
        captions = runCatching {
            LiveCaptionClient(
                context = this,
                options = actual,
                null,
                onStatus = { status ->
                    if (LiveCaptionState.generation == generation && captionConfiguration == configuration) LiveCaptionState.status(status)
                },
                onSegment = { segment ->
                    if (LiveCaptionState.generation == generation && captionConfiguration == configuration) LiveCaptionState.accept(segment)
                },
                backfill = seed
            ).also { if (model?.state?.value?.info?.recording == 2) it.pause(true) }
        }.getOrElse { LiveCaptionState.status("unavailable"); null }
    }

    /**
     * True only for an unpaused card recording in the same session and owner, with the app
     * recorder idle.
     */
    private fun validSession(): Boolean {
        val card = model?.state?.value ?: return false
        val recorder = RecordingState.state.value
        return card.connected && card.ota.active.not() && card.info?.recording == 1 && card.recordingStartedAt == session &&
            owner == currentOwner() && recorder.isRecording.not() && recorder.isPreparing.not()
    }

    /**
     * Passes the stored "encrypted" account value and a scoped-name producer to ownerCache.
     */
    private fun currentOwner() = ownerCache.read(accountPrefs.getString("encrypted", null)) {
        AccountSession.scopedName(this, "live-captions")
    }

    private fun offer(pcm: ByteArray) {
        val card = model?.state?.value ?: return
        peak = pcm16Peak(pcm)
        // Caption timing comes from the audio policy, based on the card's elapsed recording time
        // and the chunk's byte size.
        captions?.offer(pcm, audio.offset(cardRecordingElapsed(card, SystemClock.elapsedRealtime()), pcm.size))
    }

    private fun tickAudio() {
        // Runs on every meter tick and on retry; it acts only when the policy reports a fallback
        // and no microphone is open.
        if (paused || validSession().not() || audio.fallback(SystemClock.elapsedRealtime()).not() || microphone != null) return
        peak = 0
        CardRecordingPreview.source(CardPreviewSource.WAITING)
        // Without permission, tickAudio returns before setting microphoneAttempted, so a later
        // tick starts capture once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            CardRecordingPreview.needMicrophone(true)
            return
        }
        if (microphoneAttempted) return
        microphoneAttempted = true
        val generation = ++microphoneGeneration
        val input = MemoryMicrophoneCapture(
            context = this,
            onPcm = { pcm, _ ->
                scope.launch {
                    // Phone PCM is forwarded only while the policy's source is PHONE, so it stops
                    // once card audio takes over.
                    if (generation == microphoneGeneration && paused.not() && validSession() && audio.source == CardPreviewSource.PHONE) offer(pcm)
                }
            },
            onError = {
                scope.launch {
                    if (generation != microphoneGeneration) return@launch
                    stopMicrophone()
                    peak = 0
                    CardRecordingPreview.fail()
                }
            }
        )
        try {
            // The foreground type is widened to include the microphone before capture starts.
            ServiceCompat.startForeground(
                this,
                ID,
                notification(CardRecordingPreview.state.value),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
            input.start()
            microphone = input
            audio.phone()
            CardRecordingPreview.source(CardPreviewSource.PHONE)
            CardRecordingPreview.needMicrophone(false)
        } catch (_: Exception) {
            // microphoneAttempted stays true after a failure, so capture is not retried until
            // RETRY_AUDIO or a resume.
            input.close(); CardRecordingPreview.fail()
        }
    }

    private fun stopMicrophone() {
        // Bumping the generation first makes pending PCM and error callbacks from the closed
        // capture drop out.
        microphoneGeneration += 1
        val active = microphone
        microphone = null
        active?.close()
        // The foreground is reduced to the connected-device type only if a microphone was open,
        // and failures are swallowed.
        if (active != null) runCatching {
            ServiceCompat.startForeground(this, ID, notification(CardRecordingPreview.state.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        }
    }

    private fun stopAudio() {
        // Leaves paused true, so the next observe with recording == 1 rebuilds the decoder, wake
        // lock and payload handler; captions are left to the caller.
        audioGeneration += 1
        paused = true
        peak = 0
        model?.previewAudio = null
        decoder?.close(); decoder = null
        stopMicrophone()
        CardRecordingPreview.needMicrophone(false)
        CardRecordingPreview.source(CardPreviewSource.WAITING)
        lock?.takeIf { it.isHeld }?.release(); lock = null
    }

    private fun notification(state: RecordingSnapshot): Notification {
        // Tapping the notification opens MainActivity; its text shows the paused or recording
        // state and the elapsed time.
        val intent = PendingIntent.getActivity(
            this,
            ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_nav_record)
            .setContentTitle(getString(R.string.launcher_name))
            .setContentText(
                (if (state.paused) R.string.recording_paused else R.string.status_recording).let(::getString) +
                    " · " + recordingTime(state.elapsedMs)
            )
            .setContentIntent(intent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build()
    }

    override fun onDestroy() {
        // Observation and the meter are cancelled before stopAudio so no tick restarts audio;
        // running is cleared so the next start goes foreground again.
        observation?.cancel(); meter?.cancel(); stopAudio(); captions?.stop(); captions = null
        CardRecordingPreview.running = false
        CardRecordingPreview.update(RecordingSnapshot())
        scope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
