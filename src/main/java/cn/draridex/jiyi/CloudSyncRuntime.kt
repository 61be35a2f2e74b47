/*
 * Keeps cloud sync running for the signed-in account. schedule and changed register periodic and
 * one-off jobs for CloudSyncJobService, and stop turns sync off for the owner and cancels both
 * jobs. run performs a full sync and records the success time or the failure in that owner's
 * preferences. run and pullText hold the same mutex, so two syncs in this process never overlap.
 * CloudSyncEffects calls run each time the lifecycle reaches STARTED.
 */
package cn.draridex.jiyi

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CloudSyncRuntime {
    const val LAST_SUCCESS_AT = "last-success-at"
    const val LAST_ATTEMPT_FAILED = "last-attempt-failed"
    /**
     * Fixed job ids keep the two jobs apart, so each can be replaced or cancelled on its own.
     */
    private const val PERIODIC = 71410
    private const val IMMEDIATE = 71411
    private val lock = Mutex()

    /**
     * There is one preferences file per account owner id; for example, owner "42" maps to
     * "cloud-sync-42".
     */
    fun preferences(context: Context, owner: String): SharedPreferences =
        context.getSharedPreferences("cloud-sync-$owner", Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean {
        val owner = AccountSession.read(context)
            ?.getJSONObject("user")?.getString("id") ?: return false
        return preferences(context, owner).getBoolean("enabled", true)
    }

    fun schedule(context: Context) {
        if (!enabled(context)) return
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        val service = ComponentName(context, CloudSyncJobService::class.java)
        // Leaves an existing periodic job alone, so repeated calls do not restart its 15-minute
        // interval.
        if (scheduler.getPendingJob(PERIODIC) != null) return
        scheduler.schedule(JobInfo.Builder(PERIODIC, service)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true)
            .build())
    }

    fun changed(context: Context) {
        if (!enabled(context)) return
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        // Scheduling with the fixed IMMEDIATE id replaces any pending one-off job, so a burst of
        // changes collapses into one run 0.5 to 10 seconds later.
        scheduler.schedule(JobInfo.Builder(
            IMMEDIATE,
            ComponentName(context, CloudSyncJobService::class.java),
        ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(500L)
            .setOverrideDeadline(10_000L)
            .build())
    }

    fun stop(context: Context) {
        val owner = AccountSession.read(context)
            ?.getJSONObject("user")?.getString("id")
        if (owner != null) preferences(context, owner).edit().putBoolean("enabled", false).apply()
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        scheduler.cancel(PERIODIC)
        scheduler.cancel(IMMEDIATE)
    }

    suspend fun pullText(context: Context, repository: HistoryRepository): CloudSyncReport = lock.withLock {
        CloudSyncRepository(context).syncAll(repository, true)
    }

    suspend fun run(
        context: Context,
        repository: HistoryRepository = HistoryRepository(context),
    ): CloudSyncReport = lock.withLock {
        val owner = AccountSession.read(context)
            ?.getJSONObject("user")?.getString("id")
        // With no signed-in user it returns an empty report and leaves preferences untouched.
        if (owner == null) {
            return CloudSyncReport(0, 0, 0)
        }
        // Throws when the repository belongs to another account, so one account's history is never
        // synced into another's.
        if (repository.accountOwner != owner) {
            throw AccountException("SESSION_EXPIRED")
        }
        val preferences = preferences(context, owner)
        if (!preferences.getBoolean("enabled", true)) {
            return CloudSyncReport(0, 0, 0)
        }
        try {
            val report = CloudSyncRepository(context).syncAll(repository)
            preferences.edit()
                .putLong(LAST_SUCCESS_AT, System.currentTimeMillis())
                .putBoolean(LAST_ATTEMPT_FAILED, false)
                .apply()
            // Makes sure the periodic job exists after a success; schedule does nothing if the job
            // is already pending.
            if (enabled(context)) schedule(context)
            report
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            preferences.edit().putBoolean(LAST_ATTEMPT_FAILED, true).apply()
            throw error
        }
    }
}

@Composable
fun CloudSyncEffects(repository: HistoryRepository) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect restarts when the repository or the lifecycle changes.
    LaunchedEffect(repository, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Sync whenever the screen comes to the foreground; failures are recorded by run().
            try {
                CloudSyncRuntime.run(context, repository)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }
}
