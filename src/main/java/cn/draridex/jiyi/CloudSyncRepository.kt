/*
 * Synchronizes the signed-in account's history records and pending recordings with a cloud API
 * over authenticated JSON HTTP requests. Every request and most steps re-read the stored session
 * and stop if it is gone or belongs to a different user than at construction. syncAll compares
 * each local record's SHA-256 content fingerprint and each server revision against per-account
 * SharedPreferences baselines, then uploads, downloads or records a conflict or content block per
 * id. After the record pass it posts a device catalog of which records still have audio, then runs
 * the attachment pool sync.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CloudSyncRepository(private val context: Context) {
    /**
     * The user id at construction time; currentSession rejects any later session whose user id
     * differs, including when this is null.
     */
    private val owner = AccountSession.read(context)?.getJSONObject("user")?.getString("id")
    private val base = AppRegionConfig.cloudSyncApiBaseUrl!!

    /**
     * Called after network calls and before applying results, so data fetched for one account is
     * never applied once another account has signed in.
     */
    private fun currentSession(): JSONObject {
        val value = AccountSession.read(context) ?: throw AccountException("SESSION_EXPIRED")
        if (value.getJSONObject("user").getString("id") != owner) {
            throw AccountException("SESSION_EXPIRED")
        }
        return value
    }

    /**
     * Each call opens a fresh connection carrying the current session's bearer token; redirects
     * are not followed, so a 3xx status reaches the caller as a plain status code.
     */
    internal fun connection(path: String, method: String): HttpURLConnection {
        val session = currentSession()
        return (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 120000
            setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
            setRequestProperty("Accept", "application/json")
            AndroidClientVersion.identify(this, context)
        }
    }

    internal fun responseCode(connection: HttpURLConnection): Int =
        AndroidClientVersion.responseCode(context, connection)

    /**
     * Runs on the IO dispatcher and disconnects in every case. A non-2xx status throws
     * CloudSyncFailure with the body's "code", or SERVER_ERROR when it has none. A 2xx result is
     * returned only if the session is still the same user.
     */
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = connection(path, method)
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = responseCode(connection)
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A blank or missing body becomes an empty object; a non-JSON body throws from the
            // JSONObject constructor.
            val value = JSONObject(text.ifBlank { "{}" })
            if (status !in 200..299) {
                throw CloudSyncFailure(value.optString("code", "SERVER_ERROR"), value)
            }
            currentSession()
            value
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds the form used for uploads and fingerprints: a blank card source is filled from
     * recordingCardSource, audioPath is emptied so local file paths never affect the hash, and
     * cloudKind marks pending versus history.
     */
    private fun HistoryRecord.json(pending: Boolean = false): JSONObject {
        val source = if (cardSourceKey.isBlank()) {
            recordingCardSource(context, audioPath)
        } else {
            null
        }
        val restored = copy(
            cardSourceKey = source?.key ?: cardSourceKey,
            cardDeviceKey = source?.deviceKey ?: cardDeviceKey,
        )
        return restored.toJson()
            .put("audioPath", "")
            .put("cloudKind", if (pending) "pending" else "history")
    }

    /**
     * Lowercase hex SHA-256 of the serialized JSON, so two objects match only when their
     * serialized text is identical.
     */
    private fun JSONObject.fingerprint(): String = MessageDigest.getInstance("SHA-256")
        .digest(toString().toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Wraps a pending recording as a HistoryRecord with id "pending-" plus backupId and an empty
     * result, so it passes through the same fingerprint and upload path.
     */
    private fun PendingRecord.artifact(): HistoryRecord = HistoryRecord(
        "pending-$backupId",
        jobId,
        name,
        startedAt,
        RecordingResult("", "", emptyList(), emptyList(), MindMapNode("")),
        marks,
        startedAt,
        durationMs,
        path,
        category = category,
        customSubtitle = customSubtitle,
        recipe = recipe,
        deletedAt = deletedAt,
    )

    /**
     * Each id in the union of local, pending and remote ids is handled at most once. downloadOnly
     * skips pending and local-only ids and any local edits, and returns before the catalog step.
     */
    suspend fun syncAll(repository: HistoryRepository, downloadOnly: Boolean = false): CloudSyncReport = withContext(Dispatchers.IO) {
        var synced = 0
        var conflicts = 0
        var skipped = 0
        val actorOwner = currentSession().getJSONObject("user").getString("id")
        if (repository.accountOwner != actorOwner) throw AccountException("SESSION_EXPIRED")
        val prefs = context.getSharedPreferences("cloud-sync-$actorOwner", Context.MODE_PRIVATE)
        repository.refresh()
        val pendingStore = PendingRecordStore(context)
        if (pendingStore.accountOwner != actorOwner) throw AccountException("SESSION_EXPIRED")
        val pendingRecords = pendingStore.load()
        val artifacts = pendingRecords.map { it.artifact() }.associateBy { it.id }
        // Example records are never synced.
        val candidates = repository.allRecords().filterNot { it.isExample }.map { it.id } + artifacts.keys
        val manifest = call("/mobile/manifests")
        val remote = manifest.getJSONArray("records").toObjectList { it }.associateBy { it.getString("id") }
        (candidates.toSet() + remote.keys).forEach { id ->
            if (downloadOnly && (id in artifacts || id !in remote)) return@forEach
            currentSession()
            repository.refresh()
            val pending = id in artifacts
            val local = artifacts[id] ?: repository.allRecords().firstOrNull { it.id == id && !it.isExample }
            // An id marked removed locally is not pulled back down from the server.
            if (local == null && prefs.getBoolean("removed-$id", false)) return@forEach
            val remoteDescriptor = remote[id]
            // Another device's pending artifacts are not downloaded.
            if (local == null && remoteDescriptor?.optString("cloudKind") == "pending") return@forEach
            val baseline = prefs.getInt("revision-$id", 0)
            val localJson = local?.json(pending)
            val localFingerprint = localJson?.fingerprint()
            val remoteRevision = remoteDescriptor?.optInt("revision") ?: 0
            // Example: local present, remoteRevision 4, stored hash "ab…" but fingerprint "cd…"
            // gives true; a record the server has never seen (revision 0) always counts as
            // changed.
            val locallyChanged = local != null &&
                (remoteRevision == 0 || prefs.getString("hash-$id", "") != localFingerprint)
            if (downloadOnly && locallyChanged) return@forEach
            // Example: baseline 3, remoteRevision 4 gives true; a deleted remote record (0) with
            // baseline 3 also gives true.
            val remotelyChanged = remoteRevision != baseline
            if (!locallyChanged && !remotelyChanged) return@forEach
            val contentReviewKey = "$id-reviewed-content"
            // Tied to the fingerprint, so any further edit to the record makes the stored marker
            // stop matching and retries the upload.
            val contentReviewValue = "94:$localFingerprint"
            try {
                if (locallyChanged && prefs.getString(contentReviewKey, null) == contentReviewValue) {
                    skipped += 1
                    return@forEach
                }
                // The same local content already conflicted at this remote revision, so it is
                // counted again without any request.
                if (locallyChanged &&
                    prefs.getInt("conflict-revision-$id", -1) == remoteRevision &&
                    prefs.getString("conflict-hash-$id", "") == localFingerprint
                ) {
                    conflicts += 1
                    return@forEach
                }
                // Only ids the server knows are fetched; a null response means nothing exists
                // remotely yet.
                var remoteResponse = if (remoteRevision > 0) call("/records/$id") else null
                // If the server copy already fingerprints equal to the local one, the PUT is
                // skipped and the response is applied as a plain download.
                val hasEquivalentRemote = locallyChanged && remoteResponse?.let { response ->
                    HistoryRecord.fromJson(response.getJSONObject("record"))
                        .copy(audioPath = local!!.audioPath)
                        .json(pending)
                        .fingerprint() == localFingerprint
                } == true
                if (locallyChanged && !hasEquivalentRemote) {
                    // A stale baseline is sent as -1 so the server reports a conflict.
                    val body = JSONObject()
                        .put("record", localJson)
                        .put(
                            "baseRevision",
                            if (remoteRevision == 0) 0 else baseline.takeIf { remoteRevision == it } ?: -1,
                        )
                    remoteResponse = call("/records/$id", "PUT", body)
                }
                // Reached with null when the remote record is gone and nothing was uploaded;
                // baselines are then left unchanged.
                val updated = remoteResponse ?: return@forEach
                var contentAcknowledged = true
                var appliedFingerprint = localFingerprint
                // Pending artifacts are not written into the history repository; their stored hash
                // stays the local fingerprint.
                if (!pending) {
                    val applied = HistoryRecord.fromJson(updated.getJSONObject("record"))
                        .copy(audioPath = local?.audioPath.orEmpty())
                    currentSession()
                    // A false result counts as a conflict and leaves baselines untouched, so the
                    // id is retried on the next sync.
                    contentAcknowledged = repository.applyCloudRecord(local, applied)
                    appliedFingerprint = applied.json().fingerprint()
                }
                if (!contentAcknowledged) {
                    conflicts += 1
                    return@forEach
                }
                // commit is synchronous so the new revision and hash are stored before the id is
                // counted; a failed write throws IllegalStateException and ends the sync.
                check(
                    prefs.edit()
                        .putInt("revision-$id", updated.getInt("revision"))
                        .putString("hash-$id", appliedFingerprint.orEmpty())
                        .remove(contentReviewKey)
                        .commit()
                )
                synced += 1
            } catch (error: CloudSyncFailure) {
                // Only revision conflicts and content blocks on local changes are absorbed; every
                // other failure aborts the whole sync.
                when {
                    error.code == "REVISION_CONFLICT" -> {
                        conflicts += 1
                        // Remembering the conflicting revision and hash lets the check above skip
                        // the repeat request.
                        prefs.edit()
                            .putInt("conflict-revision-$id", remoteRevision)
                            .putString("conflict-hash-$id", localFingerprint)
                            .apply()
                    }
                    error.code == "CONTENT_POLICY_BLOCKED" && locallyChanged -> {
                        skipped += 1
                        prefs.edit().putString(contentReviewKey, contentReviewValue).apply()
                    }
                    else -> throw error
                }
            }
        }
        // The fourth report argument is left at its default here.
        if (downloadOnly) return@withContext CloudSyncReport(synced, conflicts, 0)
        currentSession()
        repository.refresh()
        val devicePrefs = context.getSharedPreferences("cloud-sync-device", Context.MODE_PRIVATE)
        // A per-installation id, created and stored once and shared across accounts.
        val device = devicePrefs.getString("id", null) ?: UUID.randomUUID().toString().also {
            check(devicePrefs.edit().putString("id", it).commit())
        }
        // Pending records are reloaded here, while sourcesPresent still reads the list loaded at
        // the start.
        val cloudRecords = JSONArray(
            repository.allRecords()
                .filterNot { it.isExample }
                .plus(pendingStore.load().map { it.artifact() })
                .map { record ->
                    // Pending records also count as having audio when all their source files still exist.
                    val sourcesPresent = pendingRecords
                        .firstOrNull { "pending-${it.backupId}" == record.id }
                        ?.sourcePaths
                        ?.takeIf { it.isNotEmpty() }
                        ?.all { File(it).isFile } == true
                    JSONObject()
                        .put("id", record.id)
                        .put("audio", File(record.audioPath).isFile || sourcesPresent)
                },
        )
        val catalog = cloudRecords.toString()
        // The catalog is posted only when its JSON text differs from the last one stored for this
        // account, and it is stored only after the POST succeeds.
        if (prefs.getString("catalog", null) != catalog) {
            call("/mobile/catalog", "POST", JSONObject().put("device", device).put("records", cloudRecords))
            currentSession()
            check(prefs.edit().putString("catalog", catalog).commit())
        }
        // Runs after the catalog step, on this same repository.
        AttachmentPoolSync(context, this@CloudSyncRepository).sync()
        CloudSyncReport(synced, conflicts, 0, skipped)
    }
}
