/*
 * Holds a titled set of recording segments with display options and converts it to and from JSON.
 * The checks run at construction, so fromJson throws on invalid entries as well as on missing
 * required keys.
 */
package cn.draridex.jiyi

import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

data class RecordingOverview(
    val title: String,
    val timeZoneId: String,
    val entries: List<RecordingOverviewEntry>,
    val sort: RecordingOverviewSort = RecordingOverviewSort.TIME,
    val compact: Boolean = false
) {
    init {
        require(title.isNotBlank())
        require(entries.map { it.recordId }.distinct().size == entries.size)
        // Entries may be listed in any order, but once sorted by start they must not overlap.
        // Touching is allowed, for example 0–500 followed by 500–900.
        entries.sortedBy { it.startMs }.zipWithNext().forEach { (a, b) -> require(a.endMs <= b.startMs) }
    }

    internal fun toJson() = JSONObject().put("title", title).put("timeZoneId", timeZoneId)
        .put("entries", JSONArray().also { entries.forEach(entries@{ entry -> it.put(entry.toJson()) }) })
        .put("sort", sort.name).put("compact", compact)

    companion object {
        internal fun fromJson(json: JSONObject) = RecordingOverview(
            json.getString("title"), json.optString("timeZoneId", TimeZone.getDefault().id),
            json.getJSONArray("entries").toObjectList(RecordingOverviewEntry::fromJson),
            RecordingOverviewSort.entries.firstOrNull { it.name == json.optString("sort") } ?: RecordingOverviewSort.TIME,
            json.optBoolean("compact")
        )
    }
}
