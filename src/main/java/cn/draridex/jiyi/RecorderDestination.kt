/*
 * Says which screen to open, with an optional record, an excerpt with its source field and start,
 * and history flags.
 */
package cn.draridex.jiyi

data class RecorderDestination(
    val screen: Screen,
    val recordId: String? = null,
    val excerpt: String = "",
    val sourceField: String = "",
    val sourceStart: Int = 0,
    val historySettings: Boolean = false,
    val historyHeatmap: Boolean = false,
    val historyUntranscribed: Boolean = false
)
