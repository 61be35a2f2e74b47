/*
 * Wraps the companion's fromJson as a function value that turns a JSON object into a history
 * record.
 */
package cn.draridex.jiyi

import org.json.JSONObject

internal class HistoryRecordParser(private val receiver: HistoryRecord.Companion) : (JSONObject) -> HistoryRecord {
    override fun invoke(json: JSONObject): HistoryRecord = receiver.fromJson(json)
}
