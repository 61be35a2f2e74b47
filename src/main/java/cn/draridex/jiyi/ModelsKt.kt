/*
 * Converts nullable org.json arrays to Kotlin lists and back; a null array gives an empty list.
 */
package cn.draridex.jiyi

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.toStringList(): List<String> =
    if (this != null) buildList {
        for (index in 0 until length()) {
            // Blank strings are skipped, so the list can be shorter than the array.
            optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    } else {
        emptyList()
    }

fun <T> JSONArray?.toObjectList(transform: (JSONObject) -> T?): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Non-object entries and entries the transform maps to null are dropped.
            optJSONObject(index)?.let(transform)?.let(::add)
        }
    }
}

fun List<String>.toJsonArray(): JSONArray =
    JSONArray().also { array -> forEach(array::put) }
