/*
 * Decides from an exception's type and any HTTP status it carries whether a failed processing
 * attempt should be retried.
 */
package cn.draridex.jiyi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.provider.OpenableColumns
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

// Network I/O failures, timeouts, rate limits and server errors are worth retrying.
// FileNotFoundException and SSLHandshakeException are matched before IOException and never
// retried; API 408, 429 and 5xx are.
fun isRetryableProcessingError(error: Exception): Boolean {
    if (error is IOException && error !is FileNotFoundException && error !is SSLHandshakeException) return true
    // Exceptions without a status code fall to 0, which no retry case matches, so they are treated
    // as final.
    val statusCode = when (error) {
        is RecorderApiException -> error.statusCode
        // The account service reports its status only as a retry delay, which it sets for 429.
        is AccountException -> if (error.retryAfterSeconds > 0) 429 else 0
        else -> 0
    }
    return statusCode == 408 || statusCode == 429 || statusCode in 500..599
}

/**
 * Works through the signed-in account's transcription queue in the foreground (type dataSync):
 * imports audio handed to start(context, uri), prepares missing audio (media links and split
 * sources, at most MAX_CONCURRENT_CONVERSIONS at a time), then uploads, polls and saves up to
 * MAX_CONCURRENT_AUDIO confirmed items into the history. All state lives on the main thread and is
 * published to ProcessingState for the view model. A network failure parks the item in
 * ProcessingRetryWait until its backoff ends or retryNow(path) wakes it. The queue belongs to one
 * account scope; when the scope changes, work for the old one is cancelled and ensureOwner throws.
 */
class ProcessingService : Service() {
    companion object {
        private const val CHANNEL = "recorder-processing"
        private const val ID = 1002
        private const val ACTION_RETRY_NOW = "cn.draridex.jiyi.RETRY_PROCESSING"
        private const val EXTRA_PATH = "path"

        /** Starts or wakes the worker; a uri is imported into the queue first. */
        fun start(context: Context, uri: Uri? = null) {
            ContextCompat.startForegroundService(
                context,
                // The read grant the caller holds for the uri travels with the intent.
                Intent(context, ProcessingService::class.java).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }

        /** Ends the network wait of the item at path at once. */
        fun retryNow(context: Context, path: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ProcessingService::class.java).setAction(ACTION_RETRY_NOW).putExtra(EXTRA_PATH, path),
            )
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var queueLoop: kotlinx.coroutines.Job? = null
    private var importLoop: kotlinx.coroutines.Job? = null
    private val itemJobs = mutableMapOf<String, kotlinx.coroutines.Job>()
    private val slots = ProcessingSlots(MAX_CONCURRENT_AUDIO)
    private val retryWait = ProcessingRetryWait()
    private var owner = ""
    private var lastStartId = 0
    private var queued = 0
    private var notificationText = ""

    internal val api: ProcessingGateway by lazy { ProcessingGatewayFactory.testGateway ?: ProcessingGatewayFactory.create(this) }
    internal lateinit var pending: PendingRecordStore
    internal val imports = ArrayDeque<Triple<Uri, String, Long>>()
    internal var importing = false
    internal val changed = Channel<Unit>(Channel.CONFLATED)
    internal val conversions = Semaphore(MAX_CONCURRENT_CONVERSIONS)
    internal var revision = 0L
    internal var preparing = emptySet<String>()
    internal val progress = linkedMapOf<String, AudioProcessingProgress>()

    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notification_channel_processing), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        try {
            ServiceCompat.startForeground(this, ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: Exception) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A different signed-in account drops everything that was running for the previous one.
        val scopeName = AccountSession.scopedName(this, "recorder-pending")
        if (!::pending.isInitialized || scopeName != owner) switchOwner(scopeName)
        if (intent?.action == ACTION_RETRY_NOW) {
            intent.getStringExtra(EXTRA_PATH)?.let(retryWait::retryNow)
        }
        intent?.data?.let { uri ->
            imports.addLast(Triple(uri, displayName(uri), System.currentTimeMillis()))
            importing = true
            if (importLoop?.isActive != true) importLoop = scope.launch { ImportQueueDrainer(this@ProcessingService).drain() }
        }
        publish()
        changed.trySend(Unit)
        if (queueLoop?.isActive != true) queueLoop = scope.launch { runQueue() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        progress.clear()
        preparing = emptySet()
        slots.clear()
        importing = false
        ProcessingState.state.value = ProcessingState.state.value.copy(isProcessing = false, processingItems = emptyMap(), processingPath = "", queuedCount = 0)
        super.onDestroy()
    }

    private fun switchOwner(scopeName: String) {
        itemJobs.values.forEach { it.cancel() }
        itemJobs.clear()
        importLoop?.cancel()
        queueLoop?.cancel()
        imports.clear()
        importing = false
        slots.clear()
        preparing = emptySet()
        progress.clear()
        pending = PendingRecordStore(this)
        owner = scopeName
        ProcessingState.owner = scopeName
        revision++
    }

    /** Throws CancellationException once the signed-in account no longer owns this queue. */
    internal fun ensureOwner() {
        if (owner != AccountSession.scopedName(this, "recorder-pending") || ProcessingState.owner != owner) {
            throw CancellationException("Processing queue owner changed")
        }
    }

    /** Records the item's stage and progress and republishes; canRetryNow offers the retry button. */
    internal fun update(path: String, stage: String, fraction: Double, name: String, canRetryNow: Boolean = false) {
        progress[path] = AudioProcessingProgress(name, stage, fraction.coerceIn(0.0, 1.0), canRetryNow)
        publish()
    }

    internal fun publish() {
        val first = progress.entries.firstOrNull()
        ProcessingState.state.value = ProcessingState.state.value.copy(
            isProcessing = importing || preparing.isNotEmpty() || slots.size > 0,
            stage = first?.value?.stage.orEmpty(),
            progress = first?.value?.progress ?: 0.0,
            selectedName = first?.value?.name.orEmpty(),
            processingPath = first?.key.orEmpty(),
            processingItems = progress.toMap(),
            queuedCount = queued,
            processingRevision = revision,
        )
        val text = first?.value?.let { "${it.name} · ${it.stage}" } ?: getString(R.string.processing_notification)
        if (text != notificationText) {
            notificationText = text
            getSystemService(NotificationManager::class.java)!!.notify(ID, notification())
        }
    }

    private fun notification(): Notification = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_nav_record)
        .setContentTitle(AppRegionConfig.brandName.ifBlank { getString(R.string.notification_channel_processing) })
        .setContentText(notificationText.ifBlank { getString(R.string.processing_notification) })
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                2,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .build()

    private fun displayName(uri: Uri): String = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: getString(R.string.unnamed_audio)

    /** Copies one shared audio file into the recordings folder and queues it. */
    internal suspend fun importAudio(uri: Uri, name: String, receivedAt: Long) {
        val directory = File(filesDir, "recordings/${UUID.randomUUID()}")
        val target = File(directory, audioFileName(name, File(name)) ?: "audio.${File(name).extension.ifBlank { "m4a" }}")
        try {
            withContext(Dispatchers.IO) {
                directory.mkdirs()
                val input = contentResolver.openInputStream(uri) ?: error(getString(R.string.error_read_audio))
                input.use { source -> target.outputStream().use { source.copyTo(it) } }
                check(target.length() > 0L)
            }
            ensureOwner()
            pending.add(target, recordingDisplayName(target.name), startedAt = receivedAt)
            revision++
        } catch (error: Throwable) {
            target.delete()
            directory.delete()
            throw error
        }
    }

    /** Fills in the local audio of a media-link or split-source item. */
    internal suspend fun prepareAudio(item: PendingRecord) {
        PendingAudioPreparation.prepare(this, item) { fraction ->
            withContext(Dispatchers.Main.immediate) {
                PrepareAudioUpdate(this@ProcessingService, item, fraction, R.string.processing_prepare_audio)()
            }
        }
    }

    private suspend fun runQueue() {
        // A signed-out or switched account ends the loop; the next start command takes over.
        while (owner == AccountSession.scopedName(this, "recorder-pending")) {
            val items = pending.load()
            items.filter { it.needsLocalPreparation() && it.path !in preparing }.forEach { item ->
                preparing += item.path
                update(item.path, getString(R.string.processing_wait_conversion), 0.0, item.name)
                scope.launch { PendingRecordConversion(this@ProcessingService, item).run() }
            }
            val ready = items.filter { it.path !in preparing && !it.needsLocalPreparation() }
            slots.admit(ready).forEach { item ->
                update(item.path, getString(R.string.processing_starting), 0.0, item.name)
                itemJobs[item.path] = scope.launch {
                    try {
                        process(item)
                    } finally {
                        itemJobs.remove(item.path)
                        slots.release(item.path)
                        progress.remove(item.path)
                        revision++
                        publish()
                        changed.trySend(Unit)
                    }
                }
            }
            queued = ready.count { it.isTranscriptionQueued && it.deletedAt == 0L && it.path !in slots.paths }
            publish()
            if (slots.size == 0 && preparing.isEmpty() && !importing) break
            changed.receive()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(lastStartId)
    }

    /**
     * Uploads the item (or resumes its server job), polls the job to its end and saves the result.
     * Network failures wait and try the same step again; other failures are stored on the item.
     */
    private suspend fun process(item: PendingRecord) {
        var current = item
        var converted: File? = null
        try {
            val job = Ref.ObjectRef<Job>()
            job.element = when {
                current.jobId.isNotBlank() && current.retryRequested -> withNetworkRetry(current) {
                    api.retryJob(current.jobId, current.errorCode == "LONG_AUDIO_RETRY_REQUIRED", current.retryKey)
                }.also {
                    current = current.copy(jobId = it.id, retryRequested = false, errorCode = "", retryKey = "")
                    pending.updateProcessing(current)
                }
                current.jobId.isNotBlank() -> {
                    job.element = Job(current.jobId, "", "", 0.0, null, "")
                    withNetworkRetry(current) { ProcessJobLookup(this, job)() }
                }
                else -> {
                    val audio = File(current.path)
                    if (!audio.isFile) error(getString(R.string.error_original_audio_missing))
                    val mp3 = if (audio.extension.equals("mp3", ignoreCase = true)) audio else {
                        update(current.path, getString(R.string.status_local_mp3), 0.0, current.name)
                        File(cacheDir, "processing/${UUID.randomUUID()}.mp3").also {
                            it.parentFile?.mkdirs()
                            converted = it
                            Mp3Converter.convert(audio, it)
                        }
                    }
                    withNetworkRetry(current) { UploadStep(this, current, mp3).run() }.also {
                        current = current.copy(jobId = it.id, error = "", errorCode = "")
                        pending.updateProcessing(current)
                    }
                }
            }
            while (true) {
                ensureOwner()
                val latest = job.element
                if (latest.result != null) {
                    save(current, latest, latest.result)
                    return
                }
                if (latest.status == "error") {
                    fail(current, latest)
                    return
                }
                // Server progress fills the band after the upload's 0.05 to 0.20.
                update(current.path, latest.stage, .20 + .80 * latest.progress.coerceIn(0.0, 1.0), current.name)
                delay(3_000)
                job.element = withNetworkRetry(current) { ProcessJobLookup(this, job)() }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: RecorderApiException) {
            if (error.statusCode == 402 && (error.code == "QUOTA_EXCEEDED" || error.message == "QUOTA_EXCEEDED")) {
                pending.deferForTranscriptionQuota(current.path, current.jobId, error.code)
                ProcessingState.quotaRejection.value = TranscriptionQuotaRejection(owner, error.transcriptionQuota)
            } else {
                pending.updateProcessing(current.copy(error = error.localizedMessage ?: getString(R.string.error_processing), errorCode = error.code, retryRequested = false))
            }
        } catch (error: Exception) {
            Diagnostics.event("processing.failed", error.javaClass.simpleName, true)
            pending.updateProcessing(current.copy(error = error.localizedMessage ?: getString(R.string.error_processing), retryRequested = false))
        } finally {
            converted?.delete()
        }
    }

    /** Runs block until it succeeds or fails for a reason other than the network. */
    private suspend fun <T> withNetworkRetry(item: PendingRecord, block: suspend () -> T): T {
        var wait = 5_000L
        while (true) {
            try {
                return block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (!isRetryableProcessingError(error)) throw error
                ensureOwner()
                retryWait.await(item.path, wait) { RetryNetworkAction(this, item)() }
                ensureOwner()
                wait = (wait * 2).coerceAtMost(300_000L)
            }
        }
    }

    private suspend fun save(item: PendingRecord, job: Job, result: RecordingResult) {
        var saved = result
        // A result without a subtitle gets one generated; a failure leaves it blank.
        if (saved.subtitle.isBlank() && item.customSubtitle.isBlank()) {
            runCatching {
                val record = HistoryRecord(id = "", jobId = job.id, name = item.name, createdAt = System.currentTimeMillis(), result = saved)
                RecorderApi(this).generateSubtitle(record, AppLanguage.resultLanguage(this))
            }.onSuccess { saved = saved.copy(subtitle = it) }
        }
        ensureOwner()
        HistoryRepository(this).add(
            jobId = job.id,
            name = item.name,
            result = saved,
            marks = item.marks,
            startedAt = item.startedAt,
            durationMs = item.durationMs,
            audioPath = item.path,
            category = if (item.preserveCategory) item.category else automaticCategory(item.name, saved),
            customSubtitle = item.customSubtitle.ifBlank { null },
            recipe = item.recipe,
            mediaImportKey = item.mediaImportKey,
        )
        pending.remove(item.path)
        CleanImportDrafts(this, item)()
    }

    private fun fail(item: PendingRecord, job: Job) {
        when {
            job.errorCode == "QUOTA_EXCEEDED" -> {
                pending.deferForTranscriptionQuota(item.path, if (job.canResume) job.id else "", job.errorCode)
                ProcessingState.quotaRejection.value = TranscriptionQuotaRejection(owner, job.quota)
            }
            job.hasNoSpeech -> pending.updateProcessing(item.copy(jobId = job.id, error = getString(R.string.recording_uploaded_no_speech_status), errorCode = "ASR_NO_SPEECH", retryRequested = false))
            // A job that cannot resume is dropped, so a retry uploads the audio again.
            else -> pending.updateProcessing(item.copy(
                jobId = if (job.canResume) job.id else "",
                error = job.error.ifBlank { getString(R.string.error_processing) },
                errorCode = job.errorCode,
                retryRequested = false,
            ))
        }
    }
}
