/*
 * Holds one card file's sync progress, hash, output names and error, keyed to a device.
 */
package cn.draridex.jiyi

data class CardSyncItem(
    val id: String,
    val device: String,
    val name: String,
    val size: Long,
    val type: Int,
    val status: CardSyncStatus = CardSyncStatus.QUEUED,
    val received: Long = 0,
    val sha256: String = "",
    val modified: Long = 0,
    val playable: String = "",
    val error: String = "",
    val codec: String = "UNKNOWN",
    val deviceName: String = "",
    val algorithmLib: Int = -1,
) {
    /**
     * Keeps only name, size and type, dropping all sync progress.
     */
    fun entry(): CardFile = CardFile(name, size, type)
}
