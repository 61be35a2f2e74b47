/*
 * Deletes each listed session on the device over WiFi, one at a time, and then reports the whole
 * batch once through the agent's callback. For each id it encodes a delete request, encrypts it if
 * the agent has encryption on, queues it and waits up to 30 seconds for a FileDeleteResponse. A
 * status, a timeout or an error only changes the success and failure counters, so one bad id does
 * not stop the rest; only cancellation of the caller ends the loop early.
 */
package sdk.ble.wifi

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Delete files via WiFi
 * 
 * @param sessionIds List of session IDs to delete
 */
class BetaComponentHandler(
    private val sessionIds: List<Number>,
    private val agent: WifiAgentImpl,
) {
    suspend fun deleteFiles() {
        var successCount = 0
        var failureCount = 0

        sessionIds.forEach { id ->
            val sessionId = id.toLong()
            try {
                Log.i("WifiAgentImpl", "Deleting file via WiFi: sessionId=$sessionId")

                // Encode delete request
                val requestData = WifiMessageProcessor.FileDeleteRequest(sessionId).encode()

                // Encrypt if enabled
                val finalData = if (agent.isEncryptionEnabled()) {
                    // If encryption yields null, the request is not sent and counts as a failure.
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

                // Wait for response with timeout
                @Suppress("UNCHECKED_CAST")
                val response = withTimeout(
                    30000L,
                    AlphaModuleCtrl(agent, null) as suspend CoroutineScope.() -> Any?
                ) as WifiMessageProcessor.FileDeleteResponse

                // Status 0 is the only success value; any other status is logged and counted as a
                // failure.
                if (response.status == 0) {
                    Log.i("WifiAgentImpl", "File deleted successfully: sessionId=$sessionId")
                    successCount++
                } else {
                    Log.e("WifiAgentImpl", "File deletion failed: sessionId=$sessionId, status=${response.status}")
                    failureCount++
                }

            } catch (e: TimeoutCancellationException) {
                // This branch must come before the CancellationException one, since
                // TimeoutCancellationException is a subclass of it; in the other order a timeout
                // would abort the remaining deletions.
                Log.e("WifiAgentImpl", "File deletion timed out: sessionId=$sessionId")
                agent.resetInternalCounters = null
                failureCount++
            } catch (e: CancellationException) {
                // Real cancellation is rethrown, so the Exception branch below does not count it,
                // and no callback fires.
                throw e
            } catch (e: Exception) {
                Log.e("WifiAgentImpl", "Failed to delete file $sessionId: ${e.message}", e)
                failureCount++
            }
        }

        // An empty list reports success with zero deletions; three ids with one timeout report
        // success false, deletedCount 2 and "1 file(s) failed to delete".
        Log.i("WifiAgentImpl", "Batch delete completed: $successCount success, $failureCount failed")

        // Notify callback
        agent.callback?.onFileDeleteCompleted(
            success = failureCount == 0,
            deletedCount = successCount,
            errorMessage = if (failureCount > 0) "$failureCount file(s) failed to delete" else null
        )
    }
}
