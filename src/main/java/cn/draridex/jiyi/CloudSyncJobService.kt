/*
 * Runs CloudSyncRuntime.run on an IO coroutine when the scheduler starts a job, tracking each
 * coroutine by job id so onStopJob can cancel it, while onDestroy cancels the whole scope.
 */
package cn.draridex.jiyi

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CloudSyncJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        val job = scope.launch {
            val result = runCatching { CloudSyncRuntime.run(applicationContext) }
            running.remove(params.jobId)
            // A failed sync asks the scheduler to retry the job
            jobFinished(params, result.isFailure)
        }
        running[params.jobId] = job
        // Returning true tells the scheduler the work goes on in the background until jobFinished
        // is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running.remove(params.jobId)?.cancel()
        // Returning true asks the scheduler to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
