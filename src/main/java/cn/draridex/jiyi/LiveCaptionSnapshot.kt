/*
 * Immutable snapshot of live caption state, defaulting to an idle session with no segments; its
 * derived flags read the status and quota check.
 */
package cn.draridex.jiyi

data class LiveCaptionSnapshot(
    val segments: List<LiveSegment> = emptyList(),
    val status: String = "idle",
    val source: String = "zh",
    val target: String = "",
    val hasGap: Boolean = false,
    val owner: String = "",
    val checkingQuota: Boolean = false,
    val quotaNoticePending: Boolean = false,
) {
    val quotaExhausted: Boolean
        get() = status == LIVE_QUOTA_EXHAUSTED
    /**
     * False while a quota check is running or once the status records exhausted quota.
     */
    val canActivate: Boolean
        get() = !checkingQuota && !quotaExhausted
}
