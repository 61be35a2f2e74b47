/*
 * Downloads the voiceprint model as a scheduled background job. onStartJob starts a main-thread
 * coroutine that does the download on the IO dispatcher and then calls jobFinished, asking for a
 * retry after any non-cancellation exception. onStopJob cancels that coroutine, and onDestroy
 * cancels the whole scope.
 */
package cn.draridex.jiyi

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class VoiceprintModelJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = scope.launch {
            val retry = try {
                withContext(Dispatchers.IO) { VoiceprintModels.download(applicationContext) }
                false
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a stopped job never calls jobFinished.
                throw error
            } catch (_: Exception) {
                true
            }
            running = null
            jobFinished(params, retry)
        }
        // Returning true tells the system the work continues asynchronously until jobFinished is
        // called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
