/*
 * Downloads one file from the device over WiFi into the agent's download directory and returns its
 * absolute path. It checks the target path, opens a buffered stream and registers a
 * MuInterfaceAdapter transfer record under the session id in activeFileTransfers. It then suspends
 * on a continuation stored in that record, sends a FileSyncRequest for the whole file and launches
 * LyraSequenceFlow with the transfer; the call resumes only when that continuation is resumed. On
 * an exception it closes the stream and deletes the partial file.
 */
package sdk.ble.wifi

import com.albeto.sdk.internalimpl.LyraSequenceFlow
import com.albeto.sdk.internalimpl.MuInterfaceAdapter
import com.albeto.sdk.internalimpl.RossStorageProvider

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Download file via WiFi
 * 
 * @param fileInfo File information
 * @return Result containing file path
 */
class EpsilonDataStream(

    private val agent: WifiAgentImpl, private val fileInfo: WifiFileInfo
) {

    suspend fun download(): Result<String> {
        val sessionId = fileInfo.sessionId

        try {
            // Create output file
            val outputFile = File(agent.downloadDirectory, fileInfo.fileName)
            val baseDirPath = File(agent.downloadDirectory, ".").canonicalPath
            // Canonical paths resolve names such as "../x": with directory /d, "../x" becomes /x,
            // which lacks the /d/ prefix and is rejected; a name that resolves to /d itself also
            // fails, because the separator is required.
            if (!outputFile.canonicalPath.startsWith(baseDirPath + File.separator)) {
                throw Exception("Invalid file name: ${fileInfo.fileName}")
            }

            val transfer = MuInterfaceAdapter(
                fileInfo, outputFile, 0L, 0L, null, false, null,
                ByteArrayOutputStream(32768), System.currentTimeMillis(), 0L, 0.0f
            )

            // Expected total size of the transfer
            transfer.totalSize = fileInfo.fileSize

            // Open buffered output stream
            transfer.outputStream = try {
                BufferedOutputStream(FileOutputStream(outputFile), 64 * 1024)
            } catch (e: FileNotFoundException) {
                // The open failure is rethrown as RossStorageProvider with its cause; since the
                // transfer is not registered yet, the catch below neither closes nor deletes
                // anything.
                throw RossStorageProvider("Cannot open output file: ${outputFile.absolutePath}", e)
            }

            agent.activeFileTransfers[sessionId] = transfer

            val downloadResult = suspendCoroutine<Result<File>> { continuation ->
                transfer.continuation = continuation

                // Encode download request
                val requestData = WifiMessageProcessor.FileSyncRequest(
                    fileInfo.sessionId, fileInfo.scene, 0, fileInfo.fileSize.toInt()
                ).encode()
                // Encrypt if enabled
                val finalData = if (agent.isEncryptionEnabled()) {
                    // If encryption yields null, the request is not sent and the download fails.
                    agent.encryptWifiMessage(requestData) ?: throw IllegalStateException("Encryption failed")
                } else {
                    requestData
                }

                // Send request
                agent.requestQueue.addRequest(
                    WifiRequestBean(
                        request = finalData
                    )
                )

                // Start stream flow
                @Suppress("UNCHECKED_CAST")
                agent.coroutineScope.launch(
                    block = LyraSequenceFlow(transfer, null) as suspend CoroutineScope.() -> Unit
                )
            }

            // Clean up
            agent.activeFileTransfers.remove(sessionId)
            val filePath = downloadResult.getOrNull()
            // Success needs both a successful Result and a non-null File; a failure reuses its
            // exception, or "Unknown error" if it has none.
            return if (downloadResult.isSuccess && filePath != null) {
                Result.success(filePath.absolutePath)
            } else {
                Result.failure(downloadResult.exceptionOrNull() ?: Exception("Unknown error"))
            }
        } catch (e: Exception) {
            val failedTransfer = agent.activeFileTransfers.remove(sessionId)
            if (failedTransfer != null) {
                // runCatching keeps a failing close from replacing the original exception e, which
                // is what the caller receives.
                runCatching { failedTransfer.outputStream?.close() }
                File(agent.downloadDirectory, fileInfo.fileName).delete()
            }
            return Result.failure(e)
        }
    }
}
