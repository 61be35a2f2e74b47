/*
 * Describes one top toast with display duration; startedAt defaults to SystemClock uptime at
 * creation, which excludes deep sleep.
 */
package cn.draridex.jiyi

import android.os.SystemClock

data class TopToastMessage(
    val id: Long,
    val text: String,
    val durationMs: Long,
    val startedAt: Long = SystemClock.uptimeMillis()
)
