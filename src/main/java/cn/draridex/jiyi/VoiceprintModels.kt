/*
 * Keeps the voiceprint model and its runtime ready for a signed-in account. prepare checks the
 * cache and, if it misses, schedules the persisted job. That job calls download, which fetches the
 * runtime and the hash-pinned model file and publishes them. Both paths hold the same mutex and
 * publish verified assets through ready, which requireAssets reads without waiting.
 */
package cn.draridex.jiyi

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object VoiceprintModels {
    private const val JOB_ID = 71412
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val available = MutableStateFlow<VoiceprintAssets?>(null)
    val ready: StateFlow<VoiceprintAssets?> = available.asStateFlow()
    private val modelPin = VoiceprintPin(
        28_281_164,
        "aa3cfc16963a10586a9393f5035d6d6b57e98d358b347f80c2a30bf4f00ceba2",
    )

    private fun target(context: Context) =
        File(context.noBackupFilesDir, "models/camplus-zh-en-advanced-16k-v1.onnx")

    private fun signedIn(context: Context): Boolean {
        val session = AccountSession.read(context) ?: return false
        val expiresAt = session.optLong("expiresAt")
        // An expiresAt of 0 is treated as a session that never expires.
        return expiresAt == 0L || expiresAt > System.currentTimeMillis()
    }

    fun prepare(context: Context) {
        val app = context.applicationContext
        scope.launch {
            lock.withLock {
                if (!signedIn(app)) return@withLock
                val runtime = VoiceprintRuntime.select(app) ?: return@withLock
                if (loadCached(app, runtime)) return@withLock
                val scheduler = app.getSystemService(JobScheduler::class.java)!!
                // A pending job means a download is already queued, so nothing is scheduled and
                // that job is left as it is.
                if (scheduler.getPendingJob(JOB_ID) != null) return@withLock
                val component = ComponentName(app, VoiceprintModelJobService::class.java)
                scheduler.schedule(
                    JobInfo.Builder(JOB_ID, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .setPersisted(true)
                        .build(),
                )
            }
        }
    }

    fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java)!!.cancel(JOB_ID)
    }

    @Throws(VoiceprintException::class)
    fun requireAssets(context: Context): VoiceprintAssets {
        // This fast path compares only the file length with the pin, not the hash. On a miss it
        // starts preparation and throws so the caller can show the preparing message.
        available.value?.takeIf { it.model.length() == modelPin.bytes }?.let { return it }
        prepare(context)
        throw VoiceprintException(R.string.voiceprint_model_preparing)
    }

    private fun loadCached(context: Context, runtime: VoiceprintRuntime): Boolean {
        val assets = VoiceprintAssets(target(context), runtime.directory(context))
        // If the same assets are already published and the length still matches, the hash is not
        // computed again.
        if (available.value == assets && assets.model.length() == modelPin.bytes) return true
        // Any error while reading the model counts as not cached. A failed check also clears the
        // published value.
        val cached = runCatching { verify(assets.model) }.getOrDefault(false)
            && runtime.verify(assets.runtime)
        available.value = assets.takeIf { cached }
        return cached
    }

    internal fun verify(file: File) = modelPin.matches(file)

    suspend fun download(context: Context) = lock.withLock {
        if (!signedIn(context)) return@withLock
        val runtime = VoiceprintRuntime.select(context) ?: return@withLock
        if (loadCached(context, runtime)) return@withLock
        val runtimeDirectory = runtime.download(context)
        // Sign-in is checked again after the runtime download, which can take a long time, so the
        // model is not fetched or installed for an account that signed out.
        if (!signedIn(context)) return@withLock

        val destination = target(context)
        if (!verify(destination)) {
            val directory = requireNotNull(destination.parentFile)
            check(directory.isDirectory || directory.mkdirs())
            // The partial file's name includes the pinned hash, which ties it to this exact model.
            val temporary = File(
                directory,
                "camplus-zh-en-advanced-16k-v1-aa3cfc16963a10586a9393f5035d6d6b57e98d358b347f80c2a30bf4f00ceba2.part",
            )
            downloadUpdatePartial(temporary, modelPin.bytes, "${VOICEPRINT_ASSET_BASE}/${destination.name}", {})
            if (!verify(temporary)) {
                // The failed partial file is deleted so the next attempt starts clean. The thrown
                // error makes the job request a retry.
                check(temporary.delete())
                error("Voiceprint model verification failed")
            }
            // A job stopped during the download ends here, before anything is renamed into place.
            coroutineContext.ensureActive()
            if (!signedIn(context)) return@withLock
            // The model is renamed into place only after verification, so the target path never
            // holds an unverified model.
            check(temporary.renameTo(destination))
        }
        available.value = VoiceprintAssets(destination, runtimeDirectory)
    }
}
