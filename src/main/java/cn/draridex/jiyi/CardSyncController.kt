/*
 * Decides which card files fall within a chosen recent-days sync window and counts unsaved files
 * outside it.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal val cardSyncRangeOptions = listOf(1, 3, 7, 30, 0)

internal fun inCardSyncRange(name: String, days: Int, now: Long): Boolean {
    // Zero means no limit.
    if (days == 0) return true
    val started = cardFileStartedAt(name) ?: return false
    // With 7 days the window is now minus 604,800,000 ms through now; names without a parsable
    // start time are excluded.
    return started in (now - days * 86_400_000L)..now
}

internal fun cardSyncOutsideRangePending(
    files: List<CardFile>,
    saved: Map<Pair<String, Long>, CardSyncItem>,
    rangeDays: Int,
    now: Long,
): Int = if (rangeDays == 0) 0 else files.count { file ->
    !inCardSyncRange(file.name, rangeDays, now) &&
        saved[file.name to file.bytes]?.status != CardSyncStatus.SAVED
}

/*
 * Moves recordings from a connected recording card into a per-account local sync store, then turns
 * each received file into playable audio and a pending history record. A coroutine launched at
 * construction runs cycle every five seconds. Each cycle checks the account, pause, recording and
 * connection state, may rescan the card's file list into the store, then takes one eligible item
 * through receive and prepareAudio. Public methods such as request, pause, automatic and
 * recordingCompleted only change shared flags (manual, paused, scan, nextAttempt,
 * completionBefore) that the next cycle reads, and they persist those flags under per-card
 * preference keys. A download's end arrives from gateway callbacks through a CompletableDeferred
 * guarded by a generation counter, so pause or disconnect can end the wait, and publish rebuilds
 * the UI sync summary after nearly every change.
 */
/**
 * state reads the current UI state and update applies a transformation to it. The download is
 * started while holding commandMutex, so any other holder of that mutex is excluded until the
 * gateway call returns. keepAlive returns whether background work may proceed, and cycle refuses
 * to download when it returns false.
 */
class CardSyncController(
    internal val app: Application,
    private val gateway: RecordingCardGateway,
    internal val scope: CoroutineScope,
    private val commandMutex: Mutex,
    private val state: () -> CardUiState,
    private val update: ((CardUiState) -> CardUiState) -> Unit,
    private val savedDevice: () -> CardDevice?,
    private val reconnect: () -> Unit,
    private val files: suspend () -> List<CardFile>,
    private val title: (String, String) -> String,
    private val keepAlive: () -> Boolean,
    private val defaultAutomatic: Boolean,
    private val marks: (String, String) -> List<Long> = { _, _ -> emptyList() },
    private val onAudioProfile: (String, CardAudioProfile) -> Unit = { _, _ -> }
) {
    // Captured once at construction. checkOwner compares it with the live scoped name, so after an
    // account switch every entry point throws instead of writing into the previous account's store
    // or preferences.
    private val owner = AccountSession.scopedName(app, "card-sync")
    private val prefs = app.getSharedPreferences(owner, Context.MODE_PRIVATE)
    // The journal directory is keyed by the same owner name, so each account has its own sync
    // records.
    val store = CardSyncStore(File(app.filesDir, "card-sync/$owner"))
    // Preference keys are scoped to the selected card.
    private fun key(name: String, address: String = device?.address.orEmpty()) = "$name:$address"
    internal fun checkOwner() { check(owner == AccountSession.scopedName(app, "card-sync")) {
        "Account changed during local sync"
    } }

    // Elapsed-realtime deadline. Before it passes, cycle neither rescans nor starts a download, so
    // failures back off by 5, 15 or 30 seconds depending on where they happen.
    private var nextAttempt = 0L
    // Bumped on pause, close and at the start and end of every download. Transfer callbacks
    // compare it with the value they captured, so a callback from an earlier or aborted download
    // is dropped. Volatile makes the latest value visible to whatever thread the callbacks run on.
    @Volatile internal var generation = 0L
    @Volatile internal var closed = false
    // The item currently being received or prepared. select refuses to switch cards while it is
    // set, and publish uses it to report PREPARING.
    internal var active: CardSyncItem? = null
    // The pending result of the current download. pause and lostConnection complete it
    // exceptionally, which wakes the polling loop in receiveOverChannel.
    private var terminal: CompletableDeferred<Pair<File, Long>>? = null

    private var nextScan = 0L
    internal var scanningFiles = false
    private var device: CardDevice? = savedDevice()
    internal var automatic = defaultAutomatic
    private var manual = false
    private var manualChannel = CardChannel.BLE
    private var paused = false
    private val reconnectPolicy = CardReconnectPolicy()
    private var appForeground = false
    internal var lastSavedPath = ""
    // Counts failed receives per item id. cycle skips an unsaved item once it reaches 3, until
    // request, select or recordingCompleted clears the map.
    private val transientFailures = mutableMapOf<String, Int>()

    private var manualFile: String? = null
    internal var batchDone = 0
    internal var batchTotal = 0
    // The range is stored under one unscoped key shared by all cards. A missing or unsupported
    // stored value falls back to 1 day.
    internal var rangeDays = prefs.getInt("range-days", 1).takeIf { it in cardSyncRangeOptions } ?: 1
    internal var immediate = true
    // Recording identities already known when a recording finished. eligible excludes them, so
    // only files created after that point are synced.
    private var completionBefore: Set<String>? = null
    private var completionStarted = SystemClock.elapsedRealtime()
    private var scan = true
    @Volatile internal var lastProgressAt = 0L

    // Migration must run before loading, so that loadPreferences reads the per-card keys it has
    // just written.
    init {
        migrateLegacyPreferences()
        loadPreferences()
        publish(if (paused) CardSyncPhase.PAUSED else CardSyncPhase.IDLE)
    }

    // Copies old unscoped flags into the selected card's keys unless a scoped value already
    // exists, then always deletes the unscoped key. With no saved card it returns before touching
    // anything, so the old keys wait until a card is known.
    private fun migrateLegacyPreferences() {
        val id = device?.address ?: return
        val edit = prefs.edit()
        listOf("paused", "requested", "immediate-after-recording").forEach { old ->
            val value = if (prefs.contains(key(old, id))) null
            else if (prefs.contains(old)) prefs.getBoolean(old, false) else null
            if (value != null) edit.putBoolean(key(old, id), value)
            edit.remove(old)
        }
        val old = prefs.getStringSet("completion-before", null)
        if (old != null && !prefs.contains(key("completion-before", id)))
            edit.putStringSet(key("completion-before", id), old)
        edit.remove("completion-before")
        edit.commit()
    }

    private fun loadPreferences() {
        // Every per-card flag is forced off when no card is selected, whatever is stored.
        automatic = device != null && prefs.getBoolean(key("automatic"), defaultAutomatic)
        manual = device != null && prefs.getBoolean(key("requested"), false)
        manualFile = if (device != null) prefs.getString(key("requested-file"), null) else null
        paused = device != null && prefs.getBoolean(key("paused"), false)
        // Falls back first to the key built with an empty address, then to true.
        immediate = prefs.getBoolean(key("immediate-after-recording"),
            prefs.getBoolean(key("immediate-after-recording", ""), true))
        completionBefore = if (device != null)
            prefs.getStringSet(key("completion-before"), null)?.toSet() else null
    }

    // Selecting the card that is already selected does nothing. Switching while a transfer or scan
    // is running throws IllegalStateException.
    fun select(selected: CardDevice?) {
        val previous = device?.address
        if (selected?.address == previous) return
        check(active == null && !scanningFiles)
        device = selected
        // Reloads every flag for the new card and resets the retry, batch and scan state, so
        // nothing carries over from the previous card.
        loadPreferences()
        completionStarted = SystemClock.elapsedRealtime()
        reconnectPolicy.reset()
        transientFailures.clear()
        batchDone = 0
        batchTotal = 0
        nextAttempt = 0L
        nextScan = 0L
        scan = true
        update { it.copy(sync = it.sync.copy()) }
        publish(if (paused) CardSyncPhase.PAUSED else CardSyncPhase.IDLE)
    }

    // Re-reads the saved card on every call, so a card saved elsewhere is picked up here. The
    // reconnect back-off is reset even when the card is unchanged.
    fun ready() {
        val current = savedDevice()
        select(current)
        reconnectPolicy.reset()
        nextAttempt = 0L
        scan = true
        if (automatic && !paused && state().connected) {
            keepAlive()
        }
    }

    fun foreground() {
        scan = true
        // With no card selected, cycle returns before publishing, so the idle state has to be
        // published from here.
        if (device == null) publish(CardSyncPhase.IDLE)
    }

    fun setAppForeground(active: Boolean) {
        appForeground = active
        if (active) foreground()
    }

    // Clearing the path triggers a republish that keeps the current phase and error.
    fun consumeLastSavedPath() {
        if (lastSavedPath.isNotEmpty()) {
            lastSavedPath = ""
            publish(state().sync.phase, state().sync.error)
        }
    }

    // With no entry this resumes a paused or pending request: the earlier single-file target is
    // kept only if paused or manual was set. A resume always uses Bluetooth.
    fun request(entry: CardFile? = null, channel: CardChannel = CardChannel.BLE) {
        checkOwner()
        val id = device ?: return
        manualFile = entry?.let(::recordingIdentity)
            ?: manualFile.takeIf { paused || manual }
        manualChannel = if (entry == null) CardChannel.BLE else channel
        paused = false
        manual = true
        transientFailures.clear()
        batchDone = 0
        batchTotal = 0
        completionBefore = null
        prefs.edit()
            .putBoolean(key("paused"), false)
            .putBoolean(key("requested"), true)
            .putString(key("requested-file"), manualFile)
            .remove(key("completion-before")).commit()
        // A single-file request turns scanning off (see scan below), so the chosen entry is
        // written into the store directly so that cycle can find it.
        entry?.let { store.discover(id.address, listOf(it), true) }
        scan = manualFile == null
        nextAttempt = 0L
        reconnectPolicy.reset()
        val now = System.currentTimeMillis()
        // Failed items that are eligible again are requeued with their error cleared. For a
        // single-file request, only that file passes eligible.
        store.list(id.address)
            .filter { it.status == CardSyncStatus.FAILED }
            .filter { eligible(it.entry(), now) }
            .forEach {
                store.update(it.copy(status = CardSyncStatus.QUEUED, error = ""))
            }
    }

    fun setRange(days: Int) {
        checkOwner()
        // Unsupported values and the current value are ignored. A failed commit throws before the
        // in-memory range changes.
        if (days !in cardSyncRangeOptions || days == rangeDays) return
        check(prefs.edit().putInt("range-days", days).commit())
        rangeDays = days
        scan = true
        nextAttempt = 0L
        publish(state().sync.phase, state().sync.error)
    }

    // A single-file manual request matches only its own identity and ignores the day range.
    // Otherwise a file must be absent from completionBefore and inside rangeDays. For example,
    // with completionBefore = {A}, file A is rejected even if it was recorded today.
    private fun eligible(file: CardFile, now: Long): Boolean {
        val identity = recordingIdentity(file)
        if (manual) {
            val mark = manualFile
            if (mark != null) return identity == mark
        }
        val before = completionBefore
        return (before == null || identity !in before) &&
            inCardSyncRange(file.name, rangeDays, now)
    }

    fun immediateAfterRecording(enabled: Boolean) {
        checkOwner()
        immediate = enabled
        check(prefs.edit().putBoolean(key("immediate-after-recording"), enabled).commit())
        publish(state().sync.phase)
    }

    // before is the set of card file identities taken before the recording. A null set means there
    // is nothing to compare against, so the call is ignored.
    fun recordingCompleted(before: Set<String>?) {
        checkOwner()
        if (before == null) return
        // When immediate sync is off, only the next automatic rescan is pushed 30 seconds out. A
        // manual request keeps its schedule.
        if (!immediate) {
            if (!manual) {
                scan = false
                nextScan = SystemClock.elapsedRealtime() + 30_000
            }
            return
        }
        val id = device ?: return
        if (id.address != state().device?.address) return
        // An outstanding single-file request takes priority over the after-recording sync.
        if (manual && manualFile != null) return
        // Every identity already in the store is added to before. The sync that follows therefore
        // sees only files the new recording produced.
        val completed = store.list(id.address).mapTo(before.toMutableSet()) { recordingIdentity(it.entry()) }
        // The same completion reported twice while already manual is a no-op.
        if (completionBefore == completed && manual) return
        completionBefore = completed
        completionStarted = SystemClock.elapsedRealtime()
        paused = false
        manual = true
        scan = true
        nextAttempt = 0L
        nextScan = 0L
        reconnectPolicy.reset()
        transientFailures.clear()
        batchDone = 0
        batchTotal = 0
        manualFile = null
        check(prefs.edit().putStringSet(key("completion-before"), completed)
            .remove(key("requested-file"))
            .putBoolean(key("paused"), false)
            .putBoolean(key("requested"), true).commit())
        if (state().connected) keepAlive()
    }

    // Turning automatic off pauses only if no manual request is running. Turning it on also clears
    // any pause.
    fun automatic(enabled: Boolean) {
        checkOwner()
        automatic = enabled
        if (device != null)
            prefs.edit().putBoolean(key("automatic"), enabled).commit()
        if (enabled) {
            reconnectPolicy.reset()
            paused = false
            prefs.edit().putBoolean(key("paused"), false).commit()
            scan = true
            if (state().connected) keepAlive()
        } else if (!manual) {
            pause()
        }
        publish(state().sync.phase)
    }

    // Bumping generation makes in-flight callbacks stale. Completing terminal with SyncPause lets
    // cycle catch it and show PAUSED. When a transfer is active, cycle's finally block
    // republishes, so PAUSED is published here only when idle.
    fun pause() {
        paused = true
        manual = false
        manualChannel = CardChannel.BLE
        generation++
        if (device != null)
            prefs.edit().putBoolean(key("paused"), true)
                .putBoolean(key("requested"), false).commit()
        terminal?.completeExceptionally(SyncPause())
        if (active == null) publish(CardSyncPhase.PAUSED)
    }

    // Ends any download wait with an IOException, which cycle records as a failure, and starts the
    // reconnect back-off clock.
    fun lostConnection() {
        terminal?.completeExceptionally(IOException("Recording card connection interrupted"))
        reconnectPolicy.disconnected(SystemClock.elapsedRealtime())
    }

    fun userDisconnected() { pause(); reconnectPolicy.stop() }
    fun suspendReconnect() { reconnectPolicy.stop() }
    fun resetReconnect() { reconnectPolicy.reset() }

    // The per-card keys are removed before select(null), because key() builds names from the
    // currently selected address.
    fun clearDevice() {
        if (device != null)
            prefs.edit().remove(key("completion-before"))
                .remove(key("requested"))
                .remove(key("requested-file"))
                .remove(key("paused")).commit()
        select(null)
    }

    // Cancellation is rethrown so the caller's scope still stops. Any other failure becomes an
    // ERROR phase with its message.
    suspend fun reconcileFiles(device: String, files: List<CardFile>) {
        try {
            withContext(Dispatchers.IO) { store.removeMissing(device, files) }
            publish(state().sync.phase, state().sync.error)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            publish(CardSyncPhase.ERROR, error.message.orEmpty())
        }
    }

    // Only saved items can be prepared again. Blanking playable and error makes the item count as
    // awaiting preparation, and request then targets that one file.
    fun prepare(item: CardSyncItem) {
        if (item.status != CardSyncStatus.SAVED) return
        store.update(item.copy(playable = "", error = ""))
        request(item.entry())
    }

    // Prefers the prepared playable file and falls back to the raw download when it exists on
    // disk.
    fun local(item: CardSyncItem) =
        store.playable(item) ?: store.raw(item).takeIf(File::isFile)

    // True only when not paused, and when reconnecting is still allowed or a connection is up or
    // in progress, and when there is work: an active item, a manual request, or automatic sync
    // with a card.
    fun needsService() = !paused &&
        (!reconnectPolicy.exhausted || state().connecting || state().connected) &&
        (active != null || manual || automatic && device != null)

    // closed stops publish and late callbacks first. The worker is joined before the gateway
    // download is aborted.
    suspend fun close() {
        closed = true
        generation++
        worker.cancelAndJoin()
        gateway.abortDownload()
    }

    // Rebuilds the whole sync summary from the store on every call. For example, three SAVED items
    // where one has no playable file and no error give stored 3 and unsupported 1. pending also
    // counts that item if it is eligible.
    internal fun publish(phase: CardSyncPhase, error: String = "") {
        if (closed) return
        val file = device?.let { store.list(it.address) }.orEmpty()
        val now = System.currentTimeMillis()
        val hasPending = file.any {
            (it.status != CardSyncStatus.SAVED ||
                it.playable.isBlank() && it.error.isBlank()) && eligible(it.entry(), now)
        }
        // Only the eight most recently updated items are shown; the store appends each update.
        val list = file.asReversed().take(8)
        update(CardSyncPublishUpdate(this, phase, list, error, hasPending))
    }

    // The first cycle runs five seconds after construction. Each cycle finishes before the next
    // delay starts, so cycles never overlap.
    private val worker = scope.launch {
        while (scope.isActive) {
            delay(5_000)
            cycle()
        }
    }

    internal suspend fun cycle() {
        checkOwner()
        val id = device ?: return
        // A journal that cannot be read stops all sync until the store reports it readable again.
        if (store.damaged) {
            publish(CardSyncPhase.ERROR, "Sync journal cannot be read")
            return
        }
        val sync = !paused && (automatic || manual)
        val idle = if (paused) CardSyncPhase.PAUSED else CardSyncPhase.IDLE
        // With sync off and the app in the background, nothing is scanned and no reconnect is
        // attempted.
        if (!sync && !appForeground) { publish(idle); return }
        val recording = RecordingState.state.value
        if (recording.isRecording || recording.isPreparing) {
            publish(if (sync) CardSyncPhase.WAITING_RECORDING else idle); return
        }

        val now = SystemClock.elapsedRealtime()
        val wall = System.currentTimeMillis()

        val latest = state()
        // Without a live connection and card info, the cycle only reports waiting and may trigger
        // a reconnect.
        if (!latest.connected || latest.info == null) {
            val pending = sync && store.list(id.address).any {
                it.status != CardSyncStatus.SAVED && eligible(it.entry(), wall)
            }
            publish(if (sync && (pending || manual)) CardSyncPhase.WAITING_CONNECTION else idle)
            // A reconnect is attempted only when the link is fully idle (no probe, transfer, Wi-Fi
            // session or rebind pending) and the back-off policy allows it. In the background,
            // keepAlive must also agree.
            if (!latest.connected && latest.idle && !latest.probing
                && latest.transfer == null && !latest.wifiConnected
                && !latest.unbindPending && !latest.needsRebind &&
                reconnectPolicy.canAttempt(now, appForeground) &&
                (appForeground || keepAlive()))
                reconnectPolicy.attempted(now, appForeground).also { reconnect() }
            return
        }
        if (!sync) { publish(idle); return }
        val card = latest.device
        if (card?.address != id.address || !latest.filesLoaded) { publish(idle); return }
        // A card that is recording, or that reports no recording value at all, is not read from.
        // keepAlive is requested so the wait can continue.
        if (state().info?.recording != 0) {
            publish(CardSyncPhase.WAITING_RECORDING)
            keepAlive()
            return
        }
        if (!state().canDownload || state().capturing) return

        // Rescan when requested, otherwise only once the scheduled scan is due.
        if ((!manual || manualFile == null) &&
            (scan || (automatic || completionBefore != null) && now >= nextScan) && now >= nextAttempt) {
            // Despite its name, this holds the day range at scan start. If setRange changes the
            // range during the scan, scan stays true and the next cycle rescans.
            val generation = rangeDays
            scanningFiles = true
            publish(CardSyncPhase.SCANNING)
            try {
                // A file list not read within 30 seconds is treated as a failure, not as an empty
                // card.
                val discovered = withTimeoutOrNull(30_000) { files() }
                    ?: throw IOException("Reading the recording card file list timed out")
                checkOwner()
                val currentTime = System.currentTimeMillis()
                val rangeFiles = discovered.filter { eligible(it, currentTime) }
                withContext(Dispatchers.IO) {
                    // The store is reconciled against every file on the card, but only files
                    // within range are added as new items.
                    commitDiscovery(id, discovered, rangeFiles)
                }
                scan = rangeDays != generation
                // For the first 15 seconds after a recording completes, rescans run every second
                // so the new file is found quickly. Otherwise they run every 30 seconds.
                nextScan = now + if (completionBefore != null &&
                    now - completionStarted < 15_000) 1_000 else 30_000
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A scan failure blocks both scanning and downloading for 30 seconds.
                nextAttempt = now + 30_000
                publish(CardSyncPhase.ERROR, error.message.orEmpty())
                return
            } finally {
                scanningFiles = false
                if (paused) publish(CardSyncPhase.PAUSED)
                else publish(state().sync.phase, state().sync.error)
            }
        }
        if (paused) return
        val scanned = state()
        // The scan suspended, so the connection and target card are checked again before a
        // download starts.
        if (scanned.device?.address != id.address || !scanned.canDownload || scanned.capturing) return

        val liveState = RecordingState.state.value
        if (liveState.isRecording || liveState.isPreparing) return
        val pending = store.list(id.address)
            .filter { eligible(it.entry(), wall) }
        // An unsaved item under the failure limit is chosen first. Otherwise the cycle takes a
        // saved item that still has neither a playable file nor an error.
        val item = pending.firstOrNull {
            it.status != CardSyncStatus.SAVED && (transientFailures[it.id] ?: 0) < 3
        } ?: pending.firstOrNull {
            it.status == CardSyncStatus.SAVED && it.playable.isBlank() && it.error.isBlank()
        }
        if (item == null) {
            // Right after a recording, an empty result means the new file has not appeared yet, so
            // SCANNING is shown and the cycle waits.
            if (completionBefore != null && pending.isEmpty() && now - completionStarted < 15_000) {
                publish(CardSyncPhase.SCANNING)
                return
            }
            val failed = pending.count { source -> source.status == CardSyncStatus.FAILED }
            publish(if (failed > 0) CardSyncPhase.ERROR else CardSyncPhase.IDLE)
            // A batch request ends when nothing is left. A single-file request ends only when no
            // eligible item has failed, so a failed single file stays requested for retry.
            if (manual && (failed == 0 || manualFile == null)) {
                manual = false
                completionBefore = null
                manualFile = null
                manualChannel = CardChannel.BLE
                scan = scan || automatic && failed == 0
                prefs.edit().putBoolean(key("requested"), false)
                    .remove(key("completion-before"))
                    .remove(key("requested-file")).commit()
            }
            return
        }
        if (now < nextAttempt) return
        if (!keepAlive()) {
            publish(CardSyncPhase.ERROR, "Background transfer is not available yet")
            nextAttempt = now + 15_000
            return
        }

        // A new batch starts when none is running or the last one finished. Its size is every
        // eligible item not yet fully prepared. For example, 2 unsaved items and 1 unprepared item
        // give batchTotal 3, and the toast appears after the third success.
        if (batchTotal == 0 || batchDone >= batchTotal) {
            batchDone = 0
            batchTotal = pending.count {
                it.status != CardSyncStatus.SAVED ||
                    it.playable.isBlank() && it.error.isBlank()
            }
        }
        active = item
        publish(if (item.status == CardSyncStatus.SAVED) CardSyncPhase.PREPARING
        else CardSyncPhase.RECEIVING)
        var current = item
        try {
            // Saved items skip the transfer and go straight to preparation.
            if (item.status != CardSyncStatus.SAVED) current = receive(item)
            checkOwner()
            prepareAudio(current)
            batchDone++
            if (batchTotal > 0 && batchDone == batchTotal)
                TopToast.show(
                    app.getString(R.string.card_sync_completed, batchDone)
                )
        } catch (error: CancellationException) {
            throw error
        } catch (pause: SyncPause) {
            publish(CardSyncPhase.PAUSED)
        } catch (error: Exception) {
            // The stored copy is reread. A failure after the item was saved (during preparation)
            // is not counted or marked as a transfer failure.
            val latest = store.list(id.address)
                .firstOrNull { it.id == item.id } ?: item
            if (latest.status != CardSyncStatus.SAVED) {
                transientFailures[item.id] = (transientFailures[item.id] ?: 0) + 1
                withContext(Dispatchers.IO) { markFailed(latest, error) }
            }
            // The deadline is taken after the failure, so the retry waits 5 seconds from that
            // point.
            nextAttempt = SystemClock.elapsedRealtime() + 5_000
            publish(if (state().connected) CardSyncPhase.ERROR
            else CardSyncPhase.WAITING_CONNECTION, error.message.orEmpty())
        } finally {
            // Clearing active and terminal and bumping generation here leaves no path out of the
            // transfer with a live waiter or active callbacks.
            active = null
            terminal = null
            generation++
            update { it.copy(sync = it.sync.copy(progress = 0)) }
            publish(state().sync.phase, state().sync.error)
        }
    }

    // Wi-Fi is used only for the single file of a manual request, with a non-Bluetooth channel, on
    // a card that reports Wi-Fi support. The channel is reset to Bluetooth at once, so any later
    // attempt uses Bluetooth.
    private suspend fun receive(item: CardSyncItem): CardSyncItem {
        val wifi = manual && manualFile == recordingIdentity(item.entry()) &&
            manualChannel != CardChannel.BLE && state().info?.supportsWifi == true
        val channel = if (wifi) manualChannel else CardChannel.BLE
        if (wifi) manualChannel = CardChannel.BLE
        try {
            return receiveOverChannel(item, channel)
        } catch (error: WifiFallbackRequired) {
            // Retried over Bluetooth below.
        }
        // Wait for the card to leave WLAN before switching to Bluetooth.
        withTimeoutOrNull(25_000) {
            while (state().wifiConnected) delay(500)
        } ?: throw IOException("Recording card did not leave WLAN in time")
        return receiveOverChannel(item, CardChannel.BLE)
    }

    // Progress from a superseded transfer is dropped. A total of 0 or less leaves the previous
    // percentage and updates only the byte count.
    internal fun progressUpdate(id: Long, completed: Long, total: Long) {
        if (id != generation) return
        val percent = if (total > 0) (completed * 100 / total).toInt() else null
        update { it.copy(sync = it.sync.copy(progress = percent ?: it.sync.progress, received = completed)) }
    }

    internal class SyncPause : IOException()
    private class WifiFallbackRequired : IOException()

    // checkpoint records the item as RECEIVING and returns the bytes already on disk, which are
    // passed to the gateway as the resume offset. For example, 512 of 2048 bytes starts the
    // progress at 25.
    private suspend fun receiveOverChannel(item: CardSyncItem, channel: CardChannel): CardSyncItem {
        val currentState = state(); val deviceInfo = currentState.info
        val codec = deviceInfo?.codec ?: AudioCodec.UNKNOWN
        val friendlyName = currentState.device
            ?.takeIf { it.address == item.device && it.hasBroadcastName }?.name.orEmpty()
        val algorithm = deviceInfo?.algorithmLib ?: -1
        val current = item.copy(status = CardSyncStatus.RECEIVING, error = "",
            codec = codec.name, deviceName = friendlyName, algorithmLib = algorithm)
        val transferred = withContext(Dispatchers.IO) { store.checkpoint(item, current); gateway.restorePartial(item.entry(), store.part(item)) }
        /**
         * Callbacks created below compare against this value, so they stop counting once the
         * finally block or a pause bumps it.
         */
        val currentGeneration = ++generation
        val terminal = CompletableDeferred<Pair<File, Long>>().also { this.terminal = it }
        lastProgressAt = SystemClock.elapsedRealtime()
        val request = CardDownload(item.entry(), channel, AudioFormat.RAW, codec, transferred)
        update { it.copy(sync = it.sync.copy(progress = if (item.size > 0)
            (transferred * 100 / item.size).toInt().coerceIn(0, 100) else 0, received = transferred, size = item.size)) }
        publish(CardSyncPhase.RECEIVING)
        try {
            commandMutex.withLock {
                // The pause check is repeated under the lock because a pause may arrive while
                // waiting for the mutex.
                if (paused) throw SyncPause()
                checkOwner(); check(state().connected && state().info?.recording == 0)
                gateway.download(request, ChannelListener(currentGeneration, item, terminal, channel))
            }
            // Polls every 750 ms and lets the store pick up partial data. If no progress callback
            // arrives for 60 seconds, the transfer fails as stalled.
            while (true) {
                if (terminal.isCompleted) break
                delay(750)
                checkOwner()
                withContext(Dispatchers.IO) { store.checkpoint(item, gateway.partialFile(item.entry())) }
                if (SystemClock.elapsedRealtime() - lastProgressAt > 60_000)
                    throw IOException("Recording transfer stalled")
            }
            val completed = terminal.await()
            // The store turns the finished local file and its duration into the saved item that
            // cycle then prepares.
            return withContext(Dispatchers.IO) { store.complete(current, completed.first, completed.second) }
        } finally {
            // Cleanup runs on success, failure and cancellation. The store writes are
            // NonCancellable so a cancelled cycle still leaves a consistent journal. An item the
            // store already shows as SAVED is checkpointed as saved again.
            generation++
            update { it.copy(sync = it.sync.copy(progress = 0)) }
            withContext(NonCancellable + Dispatchers.IO) {
                store.checkpoint(item, gateway.partialFile(item.entry()))
            }
            gateway.abortDownload()
            store.list(item.device).firstOrNull { it.id == item.id }
                ?.let { saved ->
                    if (saved.status == CardSyncStatus.SAVED)
                        withContext(NonCancellable + Dispatchers.IO) {
                            store.checkpoint(item.copy(status = CardSyncStatus.SAVED), saved)
                        }
                }
        }
    }

    // The output is registered in pending history unless a pending or history record already has
    // the same path, so preparing the same item twice adds one record.
    private suspend fun prepareAudio(item: CardSyncItem) {
        publish(CardSyncPhase.PREPARING)
        val currentState = state()
        val friendlyName = item.deviceName.ifBlank {
            currentState.device
                ?.takeIf { it.address == item.device && it.hasBroadcastName }?.name
                ?: savedDevice()
                    ?.takeIf { it.address == item.device && it.hasBroadcastName }?.name.orEmpty()
        }
        // A negative stored algorithm value means it was unknown at receive time
        // (receiveOverChannel stores -1), so the current card info is used instead.
        val algorithm = item.algorithmLib.takeIf { it >= 0 } ?: currentState.info?.algorithmLib
        val preserve = if (supportsCardAinsForName(friendlyName, algorithm))
            cardAinsModeForFile(item.type, currentState.info?.recordingMode)
        else null
        val output = try {
            withContext(Dispatchers.IO) { prepareFile(item, preserve) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A preparation failure is stored on the item and the method returns. cycle still
            // counts the item as done in the batch.
            withContext(Dispatchers.IO) { markPrepareFailed(item, error) }
            return
        }
        checkOwner()
        withContext(Dispatchers.IO) { measureAudio(output, item) }
            ?.let { onAudioProfile(item.device, it) }
        val decodedDuration = withContext(Dispatchers.IO) { audioDuration(output) }
        // A negative duration means the output could not be decoded. Setting the error stops cycle
        // from selecting the item again.
        if (decodedDuration < 0L) {
            store.update(item.copy(error = "Saved audio could not be opened"))
            return
        }
        val pending = PendingRecordStore(app)
        val exists = pending.load(true).any { it.path == output.path } ||
            HistoryRepository(app).records.value.any { it.audioPath == output.path }
        if (!exists) {
            val extension = output.extension
            val storedName = "${item.name}.$extension"
            val cachedMarks = marks(item.device, recordingIdentity(item.entry()))
                .filterNot { decodedDuration >= 0L && it > decodedDuration }
            pending.add(
                output, storedName, cachedMarks,
                cardFileStartedAt(item.name) ?: 0L, decodedDuration,
                customSubtitle = title(item.device, recordingIdentity(item.entry()))
            )
        }
        // The item is marked prepared only after the history entry exists, and the output path is
        // exposed through lastSavedPath until consumeLastSavedPath clears it.
        withContext(Dispatchers.IO) { recordPreparedName(item, output) }
        lastSavedPath = output.path
        publish(CardSyncPhase.PREPARING)
    }

    private inner class ChannelListener(
        private val id: Long,
        private val item: CardSyncItem,
        private val result: CompletableDeferred<Pair<File, Long>>,
        private val channel: CardChannel
    ) : CardTransferListener {
        override fun wifiStage(stage: String) {
            if (generation == id && !closed) {
                lastProgressAt = SystemClock.elapsedRealtime()
                // The launched update checks generation again, because a new transfer may begin
                // before this coroutine runs.
                scope.launch {
                        if (generation == id) update {
                            it.copy(
                                wifiStage = stage
                            )
                        } } }
        }

        override fun wifiClosed() {
            if (generation == id && !closed) {
                scope.launch {
                        if (generation == id) update {
                            it.copy(
                                wifiStage = ""
                            )
                        } } }
        }

        /**
         * A size other than the expected one fails the transfer: with item.size 1000 and total
         * 1200, the deferred gets an IOException.
         */
        override fun started(total: Long) {
            if (generation == id && total != item.size) {
                result.completeExceptionally(IOException("Remote recording changed size"))
            }
        }

        override fun progress(received: Long, total: Long) {
            if (generation == id && !closed) { lastProgressAt = SystemClock.elapsedRealtime(); scope.launch { progressUpdate(id, received, total) } }
        }

        /**
         * A pause also ends the await, as a SyncPause that the caller can tell apart from an
         * IOException.
         */
        override fun paused(received: Long) {
            if (generation == id) {
                result.completeExceptionally(SyncPause())
            }
        }

        override fun error(message: String) {
            if (generation == id) {
                // Wi-Fi failures on the automatic channel ask the caller to fall back
                if (channel == CardChannel.AUTO && message.startsWith("WIFI_")) {
                    result.completeExceptionally(WifiFallbackRequired())
                } else {
                    result.completeExceptionally(IOException(message))
                }
            }
        }

        override fun complete(file: File, received: Long) {
            if (generation == id) {
                result.complete(file to received)
            }
        }
    }
}
