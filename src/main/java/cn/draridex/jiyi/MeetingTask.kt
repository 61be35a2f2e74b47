/*
 * Holds a meeting task with optional owner and deadline, as JSON or one line.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class MeetingTask(
    val task: String,
    val owner: String = "",
    val deadline: String = "",
    val id: String = taskContentIdentity(task, owner, deadline)
) {
    fun toJson(): JSONObject = JSONObject()
        .put("task", task)
        .put("owner", owner)
        .put("deadline", deadline)
        .put("id", id)
    /**
     * Blank parts are skipped, so a task with no owner gives "Send notes · Friday".
     */
    fun text(): String = listOf(task, owner, deadline)
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}
