/*
 * Stand-in for the app's cloud sync API (CloudSyncRepository and AttachmentPoolSync): per account
 * it keeps every record the app uploads with a revision number, each device's audio catalog, and
 * the attachment file pool with a version that rises on every change. A PUT against a stale
 * revision is refused with REVISION_CONFLICT, as the app expects.
 */
package stubs.server

import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each request under a lock on the shared StubState, using only the calling account's
 * records, file pool and catalog entry, which it finds from the session token. A record's first
 * PUT must send baseRevision 0 and is stored as revision 1. A deleted file keeps its entry, with
 * empty bytes and a deletion time, so listings still show it and a later PUT under that id gets
 * FILE_DELETED.
 */
internal class CloudRoutes(private val state: StubState) {
    fun handle(call: Call): MockResponse = synchronized(state) {
        val user = RecorderRoutes.user(state, call)
        val records = state.records.getOrPut(user.id) { linkedMapOf() }
        val pool = state.files.getOrPut(user.id) { FilePool() }
        val s = call.segments
        val now = System.currentTimeMillis()
        when {
            call.path == "/mobile/manifests" -> ok(JSONObject().put("records", JSONArray(records.map { (id, stored) ->
                JSONObject().put("id", id).put("revision", stored.revision).put("cloudKind", stored.record.optString("cloudKind", "history"))
            })))
            s.size == 2 && s[0] == "records" && call.method == "GET" -> {
                val stored = records[s[1]] ?: throw Refusal(404, "NOT_FOUND")
                ok(JSONObject().put("record", stored.record).put("revision", stored.revision))
            }
            s.size == 2 && s[0] == "records" && call.method == "PUT" -> {
                val record = call.json.optJSONObject("record") ?: throw Refusal(400, "BAD_REQUEST")
                if (record.optString("id") != s[1]) throw Refusal(400, "BAD_REQUEST")
                val current = records[s[1]]?.revision ?: 0
                if (call.json.optInt("baseRevision", -1) != current) throw Refusal(409, "REVISION_CONFLICT", JSONObject().put("revision", current))
                if (state.blocked(record.toString())) throw Refusal(422, "CONTENT_POLICY_BLOCKED")
                val stored = SyncedRecord(record, current + 1)
                records[s[1]] = stored
                ok(JSONObject().put("record", stored.record).put("revision", stored.revision))
            }
            call.path == "/mobile/catalog" && call.method == "POST" -> {
                state.catalogs["${user.id}/${call.json.optString("device")}"] = call.json
                ok(JSONObject().put("ok", true))
            }
            call.path == "/status" -> ok(JSONObject().put("filePool", true).put("filePoolVersion", pool.version))
            call.path == "/files" -> {
                val after = call.query("after").orEmpty()
                ok(JSONObject().put("files", JSONArray(pool.files.tailMap(after).values.filter { it.id > after }.take(200).map { it.json() })))
            }
            s.size == 2 && s[0] == "files" && call.method == "PUT" -> {
                if (!s[1].matches(Regex("[A-Za-z0-9_-]{1,180}"))) throw Refusal(400, "BAD_REQUEST")
                val sha = StubState.sha256(call.body)
                if (call.header("X-File-Sha256") != sha) throw Refusal(400, "FILE_HASH_MISMATCH")
                val existing = pool.files[s[1]]
                if (existing != null && existing.deletedAt > 0) throw Refusal(410, "FILE_DELETED")
                val name = URLDecoder.decode(call.header("X-File-Name").orEmpty(), "UTF-8").ifBlank { s[1] }
                val type = call.header("X-File-Type").orEmpty().ifBlank { "file" }
                val file = existing?.apply { this.name = name; this.type = type; bytes = call.body; this.sha256 = sha }
                    ?: PoolFile(s[1], name, type, call.body, sha, call.header("X-File-CreatedAt")?.toLongOrNull() ?: now)
                pool.files[file.id] = file
                pool.version++
                ok(JSONObject().put("file", file.json()))
            }
            s.size == 2 && s[0] == "files" && call.method == "DELETE" -> {
                pool.files[s[1]]?.let {
                    it.deletedAt = now
                    it.bytes = ByteArray(0)
                    pool.version++
                }
                ok(JSONObject().put("ok", true))
            }
            s.size == 3 && s[0] == "files" -> {
                val file = pool.files[s[1]]?.takeIf { it.deletedAt == 0L } ?: throw Refusal(404, "NOT_FOUND")
                when (s[2]) {
                    "content" -> bytes(file.bytes, "application/octet-stream")
                    "parsed" -> ok(StubContent.parseAttachment(file.name, file.bytes))
                    else -> throw Refusal(404, "NOT_FOUND")
                }
            }
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }
}
