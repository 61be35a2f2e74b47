/*
 * Declares the contract for a recording card: scan and connection events arrive through the
 * assignable callbacks, while card info, commands, file listing and downloads go through suspend
 * calls and a transfer listener.
 */
package cn.draridex.jiyi

import java.io.File

interface RecordingCardGateway {
    var onFound: (CardDevice) -> Unit
    var onConnected: () -> Unit
    var onDisconnected: (Int) -> Unit
    var onRealtime: (ByteArray) -> Unit
    /**
     * These optional callbacks read as no-ops and their setters drop the value, so assigning them
     * has no effect unless an implementation overrides the property.
     */
    var onWifiConnectionChanged: (Boolean) -> Unit get() = {}
        set(value) {}
    var onBookmark: (Long) -> Unit get() = {}
        set(value) {}
    var onScanError: (String) -> Unit get() = {}
        set(value) {}
    var onRecordingCommand: (CardAction, Long) -> Unit get() = { _, _ -> }
        set(value) {}
    fun startScan(): Boolean; fun stopScan(); fun connect(address: String); fun disconnect()
    /**
     * Unless overridden, these return null.
     */
    suspend fun readDisplayLanguage(): Int? = null
    suspend fun readConnectedRssi(address: String): Int? = null
    suspend fun probeBinding(address: String): ByteArray? = null
    fun takeInitialBinding(address: String): ByteArray? = null
    suspend fun info(): CardInfo; suspend fun command(action: CardAction, value: Int = 0, name: String = "", uid: ByteArray = ByteArray(0)): ByteArray
    suspend fun files(): List<CardFile>; fun download(request: CardDownload, listener: CardTransferListener); fun abortDownload(); fun partialFile(entry: CardFile): File? = null
    /**
     * By default, restorePartial ignores the checkpoint and returns 0.
     */
    fun pauseDownload(); fun restorePartial(entry: CardFile, checkpoint: File): Long = 0; fun close()
}
