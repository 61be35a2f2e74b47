/*
 * Keeps card sync running as a connected-device foreground service for as long as the session's
 * synchronizer reports that it needs the service. Each start command posts the notification first.
 * The first start, or one after the loop has ended, launches a single coroutine. That coroutine
 * takes a partial wake lock, starts the session's foreground sync, and then every second refreshes
 * the notification and holds or drops the lock by phase. The static running flag lets ensure skip
 * starts while an instance is alive. A stop not marked as normalStop pauses the session's sync in
 * onDestroy.
 */
package cn.draridex.jiyi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CardSyncService : Service() {
    companion object {
        private const val CHANNEL = "recording-card-sync"
        private const val PAUSE = "cn.draridex.jiyi.PAUSE_CARD_SYNC"
        private const val ID = 207

        /**
         * Volatile because ensure can read it from a thread other than the main thread, where
         * onCreate and onDestroy set it.
         */
        @Volatile
        private var running = false

        /**
         * Returns true at once if an instance is alive. Otherwise it requests a foreground start
         * and returns false if that request throws.
         */
        fun ensure(context: Context): Boolean {
            if (running) return true
            return runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CardSyncService::class.java),
                )
                true
            }.getOrDefault(false)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Job? = null
    private var lock: PowerManager.WakeLock? = null
    /**
     * Set on every exit path the service takes itself. onDestroy pauses sync only when this is
     * still false.
     */
    private var normalStop = false

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(
        AppLanguage.wrap(newBase),
    )

    override fun onCreate() {
        super.onCreate()
        running = true
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                getString(R.string.card_sync_notification),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val model = RecordingCardSession.get(application)
        // The notification's Pause action arrives here as a start intent. It pauses sync and stops
        // without posting the foreground notification.
        if (intent?.action == PAUSE) {
            model.pauseSync()
            normalStop = true
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            ServiceCompat.startForeground(
                this,
                ID,
                notification(model.state.value.sync),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } catch (_: Exception) {
            normalStop = true
            stopSelf()
            return START_NOT_STICKY
        }
        if (work?.isActive != true) {
            work = scope.launch {
                lock = getSystemService(PowerManager::class.java)!!
                    .newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "$packageName:card-sync",
                    ).apply {
                        // Not reference-counted, so the repeated acquire calls in the loop do not
                        // stack and one release frees the lock. Each acquire times out after 30
                        // minutes.
                        setReferenceCounted(false)
                        acquire(30 * 60_000L)
                    }
                model.foregroundSync()
                try {
                    delay(2_000)
                    while (model.synchronizer.needsService()) {
                        val progress = model.state.value.sync
                        val active = progress.phase in listOf(
                            CardSyncPhase.SCANNING,
                            CardSyncPhase.RECEIVING,
                            CardSyncPhase.PREPARING,
                        )
                        // For example, WAITING_CONNECTION releases the lock. Returning to
                        // RECEIVING reacquires it for another 30 minutes.
                        if (active && lock?.isHeld != true) lock?.acquire(30 * 60_000L)
                        if (!active) lock?.takeIf { it.isHeld }?.release()
                        // Posting under the same ID replaces the foreground notification.
                        // setOnlyAlertOnce keeps these updates silent.
                        getSystemService(NotificationManager::class.java)!!
                            .notify(ID, notification(progress))
                        delay(1_000)
                    }
                } finally {
                    // Runs both when needsService turns false and when the job is cancelled, so
                    // the notification is removed and the service stops either way.
                    normalStop = true
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        // Sticky, so the system may restart the service with a null intent. That intent takes the
        // normal start path.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(progress: CardSyncUi): Notification {
        // Request codes 0 and 1 keep the open and pause PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val pause = PendingIntent.getService(
            this,
            1,
            Intent(this, CardSyncService::class.java).setAction(PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_console_storage)
            .setContentTitle(getString(R.string.card_sync_notification))
            .setContentText(cardSyncStatus(this, progress))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(0, getString(R.string.card_sync_pause), pause)
            .build()
    }

    override fun onDestroy() {
        running = false
        // normalStop is checked before the work is cancelled, so the loop's finally block cannot
        // suppress this pause.
        if (!normalStop) RecordingCardSession.get(application).pauseSync()
        work?.cancel()
        scope.cancel()
        lock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }
}
