/*
 * Sends a diagnostics bundle for the signed-in user and returns the id the server confirms. The
 * bundle stays in the pending file for the user's scope until the server accepts it. A retry with
 * the same description then either finds the earlier upload on the server or resends the same
 * bundle.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.Build
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitDiagnostics(context: Context, description: String): String {
    val session = AccountSession.read(context) ?: throw AccountException("SESSION_EXPIRED")
    val uid = session.getJSONObject("user").getString("id")
    Diagnostics.scope(uid)
    val scope = Diagnostics.owner
    Diagnostics.worker.submit {}.get()
    val store = checkNotNull(Diagnostics.store) { "DIAGNOSTICS_UNAVAILABLE" }
    val file = store.pending(scope)
    val now = System.currentTimeMillis()

    // An older pending bundle may already have reached the server; look it up before sending it again.
    val pendingCorrelation = runCatching { JSONObject(file.readText()) }.getOrNull()
    // Only bundles at least 14 minutes old with a matching description are looked up. One captured
    // 20 minutes ago is checked by its id, and a DIAGNOSTIC_NOT_FOUND answer falls through to
    // resending it.
    if (pendingCorrelation != null && pendingCorrelation.optString("description") == description && now - pendingCorrelation.optLong("capturedAt") >= 14 * 60 * 1000L) {
        runCatching {
            val found = AccountRepository(context).call("/diagnostics/" + pendingCorrelation.getString("id"), expectedToken = session.getString("token")) as JSONObject
            if (found.optString("id") == pendingCorrelation.getString("id")) { file.delete(); return found.getString("id") }
        }.onFailure { if ((it as? AccountException)?.reason != "DIAGNOSTIC_NOT_FOUND") throw it }
    }

    // Reuse the pending bundle when it is recent enough and has the same description.
    var body = pendingCorrelation?.takeIf { now - it.optLong("capturedAt") in 0..14 * 60 * 1000L && it.optString("description") == description }
    // A new bundle gets a fresh UUID and is written to the pending file before posting, so a
    // failed post leaves it for the next call.
    if (body == null) {
        val events = JSONArray(); store.snapshot(scope).forEach { events.put(JSONObject().put("at", it.at).put("level", it.level).put("event", it.event).put("code", it.code).put("traceId", it.traceId).put("durationMs", it.durationMs).put("status", it.status)) }
        body = JSONObject().put("schema", 1).put("id", UUID.randomUUID().toString()).put("platform", "android").put("version", "1.1.3".sanitize().take(40)).put("os", "Android-${Build.VERSION.SDK_INT}").put("device", Build.MODEL.sanitize()).put("description", description).put("capturedAt", System.currentTimeMillis()).put("dropped", store.dropped(scope)).put("events", events)
        file.writeText(body.toString())
    }

    // Aborts if the signed-in user changed while the events were gathered.
    if (AccountSession.read(context)?.getJSONObject("user")?.optString("id") != uid) error("Check failed.")
    val result = AccountRepository(context).call("/diagnostics", "POST", body, expectedToken = session.getString("token")) as JSONObject
    // A reply with another id leaves the pending file in place.
    if (result.optString("id") != body.getString("id")) error("Check failed.")
    file.delete()
    Diagnostics.event("feedback.sent")
    return result.getString("id")
}

/**
 * Replaces each character outside the allowed set, so "Pixel 7 Pro" becomes "Pixel_7_Pro", then
 * keeps at most 80 characters.
 */
private fun String.sanitize() = replace(Regex("[^a-zA-Z0-9_.:/-]"), "_").take(80)
