/*
 * Gives remaining minutes as a fraction of the minute limit, clamped to 0..1; a zero or absent
 * limit divides by 1.
 */
package cn.draridex.jiyi

import org.json.JSONObject

internal class MinutesUsageRatio(
    private val usage: JSONObject,
) : () -> Float {
    override fun invoke(): Float = (
        usage.optInt("remainingMinutes").toFloat() / usage.optInt("limitMinutes").coerceAtLeast(1)
        ).coerceIn(0f, 1f)
}
