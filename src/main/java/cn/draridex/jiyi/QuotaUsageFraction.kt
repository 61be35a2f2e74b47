/*
 * Gives the used share of a quota, clamped to the range 0 to 1.
 */
package cn.draridex.jiyi

internal class QuotaUsageFraction(
    private val used: Double,
    private val quota: org.json.JSONObject,
    private val questions: Boolean
) : () -> Float {
    override fun invoke(): Float {
        // A missing or zero limit becomes 1. For example, used 30 against limit 20 gives 1.5,
        // which is clamped to 1.
        val limit = quota.optInt(if (questions) "limitQuestions" else "limitMinutes").coerceAtLeast(1)
        return (used / limit).toFloat().coerceIn(0f, 1f)
    }
}
