/*
 * Stand-in for the app's servers (recorder API, account API, cloud sync, releases), used for runs
 * and tests on this machine. This file holds what the stand-in keeps, in memory only: accounts,
 * sessions, issued codes, transcription jobs and uploads, chat sessions, attachments, synced
 * records and files, orders, complaints and diagnostics. Everything is lost when the server stops.
 * Tests read and set it through StubServer.state (remainingMinutes, blockedTerms, release codes)
 * and StubServer.lastCode. Nothing here can mark an order paid or a membership active.
 */
package stubs.server

import cn.draridex.jiyi.BuildConfig
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

class StubState {
    /** Remaining transcription minutes of the free plan; 0 makes uploads and live captions fail with QUOTA_EXCEEDED. */
    @Volatile var remainingMinutes: Int = FREE_MINUTES
    /** Transcription minutes of the free plan. */
    @Volatile var limitMinutes: Int = FREE_MINUTES
    /** Questions the free plan allows. */
    @Volatile var questionLimit: Int = FREE_QUESTIONS
    /** Audio uploads still to refuse with 503 SERVICE_UNAVAILABLE, as a briefly unavailable server; each refusal counts one off. */
    @Volatile var unavailableUploads: Int = 0
    /** Text containing any of these is refused with CONTENT_POLICY_BLOCKED by content review, chat and sync. */
    val blockedTerms: MutableSet<String> = java.util.Collections.synchronizedSet(linkedSetOf())
    /** The release the manifest announces; by default the version this build carries, so no update is offered. */
    @Volatile var releaseVersionName: String = BuildConfig.VERSION_NAME
    @Volatile var releaseVersionCode: Int = BuildConfig.VERSION_CODE
    @Volatile var minimumVersionCode: Int = 1

    /** Told of every code issued (contact, code); main prints them for manual runs. */
    @Volatile var onCodeIssued: ((String, String) -> Unit)? = null

    internal val accounts = mutableListOf<Account>()
    internal val sessions = mutableMapOf<String, Session>()
    internal val codes = mutableMapOf<String, IssuedCode>()
    internal val jobs = mutableMapOf<String, StoredJob>()
    internal val uploads = mutableMapOf<String, AudioUpload>()
    internal val chatSessions = mutableMapOf<String, ChatRelay>()
    internal val attachments = mutableMapOf<String, Attachment>()
    internal val records = mutableMapOf<String, MutableMap<String, SyncedRecord>>()
    internal val catalogs = mutableMapOf<String, JSONObject>()
    internal val files = mutableMapOf<String, FilePool>()
    internal val orders = mutableMapOf<String, Order>()
    internal val complaints = mutableListOf<Complaint>()
    internal val diagnostics = mutableMapOf<String, JSONObject>()
    internal val usage = mutableListOf<UsageEvent>()
    internal val countedQuestions = mutableSetOf<String>()

    /** The code last issued for a phone number or e-mail address, or null when none is waiting. */
    fun lastCode(contact: String): String? = synchronized(this) {
        (codes[contact.trim()] ?: codes[contact.trim().lowercase()])?.code
    }

    internal fun questionsUsed(userId: String): Int =
        usage.filter { it.userId == userId && it.kind == "question" }.sumOf { it.count }

    internal fun minutesUsed(): Int = (limitMinutes - remainingMinutes).coerceAtLeast(0)

    internal fun quotaJson(): JSONObject = JSONObject()
        .put("remainingMinutes", remainingMinutes)
        .put("limitMinutes", limitMinutes)

    /** Takes the minutes a transcription of this length needs, rounding up. */
    internal fun charge(durationMs: Long) {
        val minutes = ((durationMs + 59_999) / 60_000).toInt()
        remainingMinutes = (remainingMinutes - minutes).coerceAtLeast(0)
    }

    internal fun minutesNeeded(durationMs: Long): Int = ((durationMs + 59_999) / 60_000).toInt().coerceAtLeast(1)

    internal fun blocked(vararg texts: String): Boolean =
        texts.any { text -> blockedTerms.any { it.isNotBlank() && text.contains(it, ignoreCase = true) } }

    companion object {
        const val FREE_MINUTES = 120
        const val FREE_QUESTIONS = 20
        const val PRIVACY_VERSION = "2026-10-07-v5"
        private val random = SecureRandom()

        internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")
        internal fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }
        internal fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

internal class Account(
    val id: String,
    var username: String,
    var passwordHash: String,
    var nickname: String,
    var phone: String = "",
    var email: String = "",
    val createdAt: Long = System.currentTimeMillis(),
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("username", username)
        .put("nickname", nickname)
        .put("phoneMasked", if (phone.isBlank()) "" else phone.take(3) + "****" + phone.takeLast(4))
        .put("emailMasked", if (email.isBlank()) "" else email.take(1) + "***" + email.substring(email.indexOf('@')))
        .put("createdAt", createdAt)
}

internal class Session(val token: String, val id: String, val userId: String, val device: String, val createdAt: Long, var lastSeenAt: Long)

internal class IssuedCode(val contact: String, val code: String, val purpose: String, val issuedAt: Long)

internal class StoredJob(val id: String, val userId: String, val name: String, val audio: AudioFacts, val options: JSONObject, var json: JSONObject)

internal class AudioUpload(val id: String, val userId: String, val clientKey: String, val sizeBytes: Long, val name: String, val options: JSONObject) {
    val data = java.io.ByteArrayOutputStream()
    val offset: Long get() = data.size().toLong()
    var jobId: String = ""
}

internal class ChatRelay(val id: String, val userId: String, val request: JSONObject) {
    val chunks = linkedMapOf<String, JSONObject>()
}

internal class Attachment(val id: String, val userId: String, val name: String, val bytes: ByteArray, val parsed: JSONObject)

internal class SyncedRecord(val record: JSONObject, val revision: Int)

internal class FilePool {
    val files = sortedMapOf<String, PoolFile>()
    var version = 0L
}

internal class PoolFile(
    val id: String,
    var name: String,
    var type: String,
    var bytes: ByteArray,
    var sha256: String,
    val createdAt: Long,
    var deletedAt: Long = 0L,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("size", bytes.size)
        .put("sha256", sha256)
        .put("createdAt", createdAt)
        .put("deletedAt", deletedAt)
}

internal class Order(
    val id: String,
    val userId: String,
    val plan: String,
    val period: String,
    val method: String,
    val requestId: String,
    val amount: Int,
    val currency: String,
    val createdAt: Long,
    val expiresAt: Long,
    var status: String = "PENDING",
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("plan", plan)
        .put("period", period)
        .put("method", method)
        .put("requestId", requestId)
        .put("amount", amount)
        .put("currency", currency)
        .put("status", status)
        .put("grantStatus", "NONE")
        .put("createdAt", createdAt)
        .put("expiresAt", expiresAt)
}

internal class Complaint(val id: String, val userId: String, val body: JSONObject, val createdAt: Long) {
    fun json(): JSONObject = JSONObject(body.toString())
        .put("id", id)
        .put("status", "pending")
        .put("resolution", "")
        .put("createdAt", createdAt)
}

internal class UsageEvent(val userId: String, val jobId: String, val kind: String, val seconds: Double, val count: Int, val title: String, val createdAt: Long)
