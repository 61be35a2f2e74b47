/*
 * Keeps each record's overview sort and compact choice as a small JSON string keyed by record id,
 * and lays those values back over a record as it is read.
 */
package cn.draridex.jiyi

import android.content.Context
import org.json.JSONObject

/**
 * Device-local overview preferences: sort + compact lens, kept in their own preferences file
 * apart from the History document.
 */
class RecordingOverviewViewStore(context: Context, historyName: String) {
    private val preferences = context.getSharedPreferences("$historyName-overview-view", Context.MODE_PRIVATE)

    fun apply(record: HistoryRecord): HistoryRecord {
        val overview = record.recordingOverview ?: return record
        // A missing entry or text that fails to parse as JSON leaves the record unchanged.
        val stored = runCatching { preferences.getString(record.id, null)?.let(::JSONObject) }.getOrNull() ?: return record
        return record.copy(recordingOverview = overview.copy(
            sort = RecordingOverviewSort.entries.firstOrNull { it.name == stored.optString("sort") } ?: overview.sort,
            compact = stored.optBoolean("compact", overview.compact),
        ))
    }

    /**
     * The commit writes synchronously and returns whether it succeeded; saving the same id again
     * replaces the earlier entry.
     */
    fun save(id: String, value: RecordingOverview) = preferences.edit()
        .putString(id, JSONObject().put("sort", value.sort.name).put("compact", value.compact).toString())
        .commit()
}
