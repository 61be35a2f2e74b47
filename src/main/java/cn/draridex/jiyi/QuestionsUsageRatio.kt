/*
 * Gives remaining questions as a fraction of the question limit, clamped to 0..1.
 */
package cn.draridex.jiyi

import org.json.JSONObject

internal class QuestionsUsageRatio(
    private val usage: JSONObject,
) : () -> Float {
    /**
     * For example, 3 of 10 gives 0.3 and 12 of 10 clamps to 1.
     */
    override fun invoke(): Float = (
        usage.optInt("remainingQuestions").toFloat() / usage.optInt("limitQuestions").coerceAtLeast(1)
        ).coerceIn(0f, 1f)
}
