/*
 * Keeps the app alive through a card OTA by running a foreground service that holds a partial wake
 * lock for a fixed lease, and hands the caller a Ticket that reports whether that protection still
 * holds. acquire places a Ticket in the shared `current` slot on the main thread. It then starts
 * the service with the ticket's token and waits until the service confirms. onStartCommand matches
 * the token, goes foreground, takes the wake lock, sets the deadline and redraws the notification
 * from the ticket's latest UI state every second. Closing the ticket stops the service, and
 * onDestroy releases the lock, empties the slot and completes `stopped`.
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
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class CardOtaService : Service() {
    companion object {
        private const val CHANNEL = "recording-card-ota"
        private const val TOKEN = "ota-protection-token"
        const val ID = 208
        /**
         * Twenty minutes, 1,200,000 ms. The wake lock is taken for 5,000 ms longer, so the
         * deadline check fails before the lock's own timeout releases it.
         */
        const val MAX_LEASE_MS = 20 * 60_000L

        /**
         * The single slot shared by callers, tickets and the service. It is read from any thread.
         */
        @Volatile
        private var current: Ticket? = null

        internal suspend fun acquire(context: Context, initial: CardOtaUi): CardOtaProtection {
            var ticket: Ticket? = null
            try {
                // The whole handshake, including waiting for a closing ticket to stop, is bounded
                // by four seconds.
                withTimeout(4_000L) {
                    // A ticket that is already shutting down is waited for; an active one blocks the request.
                    current?.let { active ->
                        if (!active.closing) throw CardOtaFailure("protection")
                        active.stopped.await()
                    }
                    withContext(Dispatchers.Main.immediate) {
                        // Checked again on the main thread because another caller may have filled
                        // the slot while this one waited on `stopped`.
                        if (current != null) throw CardOtaFailure("protection")
                        val created = Ticket(context.applicationContext, initial)
                        current = created
                        ticket = created
                        ContextCompat.startForegroundService(
                            context,
                            Intent(context, CardOtaService::class.java)
                                .putExtra(TOKEN, ticket!!.token),
                        )
                    }
                    // Waits on the state that onStartCommand confirms once the wake lock and
                    // deadline are set.
                    ticket!!.state.awaitReady()
                }
                return ticket!!
            } catch (e: Exception) {
                // Closing frees the slot on any failure, so a ticket never stays published without
                // a running service.
                ticket?.close()
                // Cancellation from the caller propagates unchanged. A timeout or any other error
                // becomes CardOtaFailure.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                throw CardOtaFailure("protection")
            }
        }
    }

    internal class Ticket(
        val context: Context,
        initial: CardOtaUi,
    ) : CardOtaProtection {
        val token = UUID.randomUUID().toString()
        val state = CardOtaProtectionState()
        val stopped = CompletableDeferred<Unit>()

        @Volatile
        var latest = initial

        @Volatile
        var closing = false

        @Volatile
        var deadline = 0L

        @Volatile
        var wake: PowerManager.WakeLock? = null

        /**
         * The deadline stays 0 until the service sets it, so before onStartCommand runs this
         * always fails, since elapsedRealtime is never below 0.
         */
        override fun checkActive() {
            state.checkActive()
            if (
                SystemClock.elapsedRealtime() >= deadline ||
                wake?.isHeld != true
            ) {
                state.end()
                throw CardOtaFailure("protection")
            }
        }

        override fun update(state: CardOtaUi) {
            // After closing, updates are dropped and the notification keeps its last stage.
            if (!closing) latest = state
        }

        override suspend fun awaitLoss() {
            state.awaitLoss()
        }

        /**
         * Idempotent. The second and later calls return at once.
         */
        @Synchronized
        override fun close() {
            if (closing) return
            closing = true
            state.end()
            // When a service was running, onDestroy clears the slot and completes `stopped`
            // instead of this method.
            val stopping = context.stopService(Intent(context, CardOtaService::class.java))
            // Without a running service nothing else will release the slot.
            if (!stopping) {
                if (current == this) current = null
                stopped.complete(Unit)
            }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var owned: Ticket? = null
    private var lock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only an intent carrying the current, non-closing ticket's token is served. Stale or
        // mismatched starts are stopped below.
        val ticket = current?.takeIf { it.token == intent?.getStringExtra(TOKEN) && !it.closing }
        // A service already serving a ticket ignores further starts.
        if (owned != null) return START_NOT_STICKY
        if (ticket == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        owned = ticket
        try {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    getString(R.string.card_ota_title),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            ServiceCompat.startForeground(
                this,
                ID,
                notification(ticket.latest),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
            lock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${packageName}:card-ota")
                .apply { setReferenceCounted(false); acquire(MAX_LEASE_MS + 5_000L) }
            check(lock?.isHeld == true)
            // The deadline is measured after the lock is held, so the lock outlives it by at least
            // five seconds.
            val deadline = SystemClock.elapsedRealtime() + MAX_LEASE_MS
            ticket.wake = lock
            ticket.deadline = deadline
            // A failed confirm throws into the catch below, which ends the state and stops the
            // service.
            check(ticket.state.confirm())
            // Refresh the notification until the lease ends, the ticket closes or the wake lock is lost.
            scope.launch {
                try {
                    while (
                        !ticket.closing &&
                        SystemClock.elapsedRealtime() < deadline &&
                        lock?.isHeld == true
                    ) {
                        getSystemService(NotificationManager::class.java)!!
                            .notify(ID, notification(ticket.latest))
                        delay(1_000)
                    }
                } catch (_: Exception) {
                } finally {
                    // However the loop ends, ending the state lets checkActive and awaitLoss
                    // observe the loss.
                    ticket.state.end()
                    stopSelf(startId)
                }
            }
        } catch (e: Exception) {
            ticket.state.end()
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun notification(state: CardOtaUi): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            cardScreenIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Any stage string other than these three shows the preparing text.
        val text = when (state.stage) {
            "verify" -> R.string.card_ota_verifying
            "reboot" -> R.string.card_ota_rebooting
            "transfer" -> R.string.card_ota_transferring
            else -> R.string.card_ota_preparing
        }
        // For example, received 3,000 of total 12,000 gives 25. A received value above total is
        // clamped to 100. Other stages or zero counts show an indeterminate bar.
        val determinate = state.stage == "transfer" && state.total > 0 && state.received > 0
        val progress = if (determinate) {
            ((state.received.coerceAtMost(state.total) * 100L) / state.total).toInt()
        } else {
            0
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_console_storage)
            .setContentTitle(getString(R.string.card_ota_title))
            .setContentText(getString(text))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(100, progress, !determinate)
            .build()
    }

    override fun onDestroy() {
        // Falls back to the slot when the service is destroyed before it took ownership of a
        // ticket.
        val ticket = owned ?: current
        ticket?.state?.end()
        scope.cancel()
        try {
            // Any release error is swallowed so the rest of the teardown still runs.
            if (lock?.isHeld == true) lock?.release()
        } catch (_: Throwable) {
        }
        lock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Compared by identity so a newer ticket placed in the slot is not cleared.
        if (current === ticket) current = null
        // Releases an acquire that is waiting for this closing ticket to stop.
        ticket?.stopped?.complete(Unit)
        super.onDestroy()
    }
}
