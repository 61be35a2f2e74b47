/*
 * A recursive mind-map tree that converts to and from org.json objects, with each node holding a
 * "topic" string and a "children" array of nodes in the same shape.
 */
package cn.draridex.jiyi

import org.json.JSONArray
import org.json.JSONObject

data class MindMapNode(
    val topic: String,
    val children: List<MindMapNode> = emptyList()
) {
    fun toJson(): JSONObject = JSONObject()
        .put("topic", topic)
        .put("children", JSONArray().also { array -> children.forEach { array.put(it.toJson()) } })

    companion object {
        fun fromJson(json: JSONObject?): MindMapNode {
            // A null object yields a leaf with an empty topic, so parsing never fails on a missing
            // node.
            if (json == null) return MindMapNode("")
            val children = json.optJSONArray("children").toObjectList { fromJson(it) }
            return MindMapNode(
                topic = json.optString("topic"),
                children = children
            )
        }
    }
}
