/*
 * Immutable OTA screen state keyed by a stage string.
 */
package cn.draridex.jiyi

data class CardOtaUi(
    val stage: String = "idle",
    val name: String = "",
    val version: String = "",
    val total: Long = 0,
    val received: Long = 0,
    val failure: String = "",
) {
    /**
     * Stages not listed, such as idle, checking or an unknown string, count as inactive.
     */
    val active get() = stage in setOf("loading", "connect", "prepare", "transfer", "reboot", "verify")
    /**
     * True while the release catalog is being checked.
     */
    val checking get() = stage == "checking"
}
