/*
 * Converts pending records to JSON, reads long arrays back and formats durations as clock text,
 * with toJson writing every field, nesting the recipe through its own toJson and storing the
 * category by enum name.
 */
package cn.draridex.jiyi

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A blank backupId gets a fresh random UUID on every call, so serializing one record twice yields
 * different ids.
 */
internal fun PendingRecord.toJson(): JSONObject =
    JSONObject()
        .put("path", path)
        .put("name", name)
        .put("mediaUrl", mediaUrl)
        .put("mediaImportKey", mediaImportKey)
        .put("retryRequested", retryRequested)
        .put("errorCode", errorCode)
        .put("retryKey", retryKey)
        .put("transcriptionQuotaBlocked", transcriptionQuotaBlocked)
        .put("recipe", recipe.toJson())
        .put("deletedAt", deletedAt)
        .put("marks", JSONArray(marks))
        .put("jobId", jobId)
        .put("error", error)
        .put("startedAt", startedAt)
        .put("durationMs", durationMs)
        .put("category", category.name)
        .put("sourcePaths", JSONArray(sourcePaths))
        .put("preserveCategory", preserveCategory)
        .put("transcriptionLanguage", transcriptionLanguage)
        .put("transcriptionConfirmed", transcriptionConfirmed)
        .put("confirmationPending", confirmationPending)
        .put("customSubtitle", customSubtitle)
        .put("transcriptionPinDismissed", transcriptionPinDismissed)
        .put("backupId", backupId.ifBlank { UUID.randomUUID().toString() })

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.toLongList(): List<Long> = if (this == null) emptyList() else List(length()) { getLong(it) }

internal fun recordingTime(milliseconds: Long): String {
    // Negative input is clamped to zero and milliseconds are truncated, so 3725999 ms becomes 3725
    // s.
    val t = milliseconds.coerceAtLeast(0) / 1000
    // Hours never wrap, so 3725 s gives 01:02:05.
    val h = (t / 3600).toString().padStart(2, '0')
    val m = ((t / 60) % 60).toString().padStart(2, '0')
    val s = (t % 60).toString().padStart(2, '0')
    return "$h:$m:$s"
}
