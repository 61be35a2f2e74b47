/*
 * The app's diagnostic event log. Events go through one worker thread into a DiagnosticLogStore
 * under noBackupFilesDir, one log per owner: the signed-in user, or "guest". A request is traced
 * from begin to end with its route, duration and status. submit sends the log as feedback.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Diagnostics {
    class Ticket(val route: String, val traceId: String, val startedAt: Long)

    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile var store: DiagnosticLogStore? = null
        private set
    @Volatile var owner: String = "guest"
        private set

    fun initialize(context: Context) {
        val app = context.applicationContext
        AccountSession.read(app)?.optJSONObject("user")?.optString("id")?.takeIf { it.isNotBlank() }?.let(::scope)
        worker.execute { store = DiagnosticLogStore(File(app.noBackupFilesDir, "diagnostics")) }
    }

    fun scope(uid: String) {
        owner = "user-" + noteDigest(uid).take(24)
    }

    fun event(
        event: String,
        code: String = "",
        error: Boolean = false,
        consent: Boolean = false,
        retryable: Boolean = false,
        traceId: String = "",
        durationMs: Long = 0L,
        status: Int = 0,
    ) {
        val level = when {
            error -> "error"
            retryable -> "retry"
            consent -> "warn"
            else -> "info"
        }
        val at = System.currentTimeMillis()
        val scope = owner
        worker.execute { store?.append(scope, DiagnosticEvent(at, level, event, code, traceId, durationMs, status)) }
    }

    /** Numbers and long ids in a path become ":id" and the query is dropped, so a route names no record. */
    fun route(path: String): String = path.substringBefore('?').split('/').joinToString("/") { part ->
        if (part.any(Char::isDigit) && part.length > 6 || part.all(Char::isDigit) && part.isNotEmpty()) ":id" else part
    }

    fun begin(route: String) = Ticket(route, UUID.randomUUID().toString(), SystemClock.elapsedRealtime())

    fun end(ticket: Ticket, status: Int = 0, error: String = "") = event(
        "http " + ticket.route,
        error,
        error = error.isNotEmpty() || status >= 400,
        traceId = ticket.traceId,
        durationMs = SystemClock.elapsedRealtime() - ticket.startedAt,
        status = status,
    )

    suspend fun submit(context: Context, description: String): String = submitDiagnostics(context, description)
}
