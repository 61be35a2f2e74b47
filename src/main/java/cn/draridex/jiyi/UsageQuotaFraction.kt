/*
 * Returns used over limit for questions or minutes, clamped to 0..1; a limit below 1 counts as 1,
 * avoiding division by zero.
 */
package cn.draridex.jiyi

import org.json.JSONObject

private class UsageQuotaFraction(
    private val quota: JSONObject,
    private val questions: Boolean
) : () -> Float {
    override fun invoke() =
        (quota.optDouble(if (questions) "usedQuestions" else "usedMinutes") / quota.optInt(if (questions) "limitQuestions" else "limitMinutes").coerceAtLeast(1))
            .toFloat().coerceIn(0f, 1f)
}
