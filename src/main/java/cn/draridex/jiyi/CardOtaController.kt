/*
 * Upgrades a recording card's firmware from either a remote release that matches the card's model
 * or a file the user picks. checkLatest or select must run first to fill firmware or
 * remoteRelease, and upgrade returns without doing anything until one is set. upgrade re-reads the
 * card, checks its recording state, battery, serial, version and binding, then runs
 * CardOtaUpgradeFlow under a protection lease. Every state change goes through set, which stores
 * the CardOtaUi, publishes it and forwards it to any held protection. upgrade's finally block
 * releases protection, link and connection on every exit.
 */
package cn.draridex.jiyi

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class CardOtaController(
    private val context: Context,
    internal val gateway: RecordingCardGateway,
    internal val uid: ByteArray,
    private val publish: (CardOtaUi) -> Unit,
    internal val linkFactory: () -> CardOtaLink = { CardOtaBle(context) },
    private val acquireProtection: suspend (CardOtaUi) -> CardOtaProtection = { CardOtaService.acquire(context, it) },
    private val importCatalog: (Context) -> CardFirmwareCatalog = { cardFirmwareCatalog(it) },
) {
    // Holds the pending-version marker and per-card install receipts, stored under receiptKey plus
    // ":code" and ":hash".
    internal val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)
    internal val remote = CardFirmwareDownload(File(context.filesDir, "card-firmware"))
    // Both are cleared when a check or selection starts, and at most one of them is set by it;
    // upgrade later fills firmware from a download while remoteRelease stays set.
    private var firmware: CardFirmware? = null
    private var remoteRelease: CardFirmwareRelease? = null
    internal var link: CardOtaLink? = null
    private var connection: CompletableDeferred<Unit>? = null
    internal var protection: CardOtaProtection? = null
    // Changed only through set, so publish and protection always see every new value.
    var ui = CardOtaUi()
        private set

    // protection is still null here, so this failed state goes only to publish.
    init {
        // A pending version left behind means the last upgrade was cut off.
        if (prefs.contains("pending-version")) set(CardOtaUi(stage = "failed", version = prefs.getString("pending-version", "").orEmpty(), failure = "interrupted"))
    }

    // ui is assigned before publish runs, so a callback that reads ui sees the new value.
    internal fun set(value: CardOtaUi) { ui = value; publish(value); protection?.update(value) }
    // Does nothing when there is no failure, so no redundant state is published.
    fun dismissFailure() { if (ui.failure.isNotBlank()) set(ui.copy(failure = "")) }
    // CompletableDeferred ignores a second completion, so only the first connected or disconnected
    // signal takes effect; both do nothing when no connection is pending.
    fun connected() { connection?.complete(Unit) }
    fun disconnected() { connection?.completeExceptionally(CardOtaFailure("connection")) }

    // The serial is hashed, so the raw serial never appears in a preference key.
    private fun receiptKey(serial: ByteArray) = "installed:${CardFirmwareCatalog.sha256(serial)}"

    // Reads the card's state and serial inside readLock, which lets a caller serialize card
    // access; by default it just runs the block.
    suspend fun checkLatest(
        device: CardDevice,
        silent: Boolean = false,
        readLock: suspend (suspend () -> Pair<CardInfo, ByteArray>) -> Pair<CardInfo, ByteArray> = { it() },
    ) {
        // Precedence is a || b || (silent && c): a silent check starts only from idle, while a
        // manual one may replace a result already shown.
        if (ui.active || ui.checking || silent && ui.stage != "idle") return
        firmware = null; remoteRelease = null
        set(CardOtaUi(stage = "checking"))
        try {
            val read = readLock {
                val state = gateway.info()
                otaRequire(state.recording == 0, "recording")
                otaRequire(cardOtaBatteryReady(state.battery), "battery")
                state to gateway.command(CardAction.SN)
            }
            val (state, serial) = read
            // An all-zero serial is rejected with the reason "model".
            otaRequire(serial.any { it.toInt() != 0 }, "model")
            val model = if (state.model.trim(*charArrayOf()) == "xink_test") device.name else state.model
            // singleOrNull gives null both for no match and for several matches, and either case
            // ends as "unavailable".
            val release = runInterruptible(Dispatchers.IO) { remote.releases() }.filter { it.identity.matches(model) }.singleOrNull()
            val receipt = receiptKey(serial)
            if (release == null) return set(CardOtaUi(stage = "unavailable"))
            // With no stored receipt, the code defaults to 0 and the hash to empty.
            if (!release.available(state.version, prefs.getLong("$receipt:code", 0), prefs.getString("$receipt:hash", "").orEmpty()))
                return set(CardOtaUi(stage = "current", version = release.packageVersion))
            remoteRelease = release
            set(CardOtaUi(stage = "ready", name = "${release.model}-${release.packageVersion}.bin", version = "${release.model}${release.deviceVersion} (${release.packageVersion})", total = release.sizeBytes.toLong()))
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels; a silent check
            // goes back to idle instead of showing a failure.
            if (silent) set(CardOtaUi()) else set(CardOtaUi(stage = "failed", failure = "interrupted"))
            throw cause
        } catch (cause: Exception) {
            // A silent failure only logs the exception class name and resets, so background checks
            // never surface an error.
            if (silent) { Diagnostics.event("card.ota.silent_check_failed", cause.javaClass.simpleName, true); set(CardOtaUi()); return }
            set(CardOtaUi(stage = "failed", failure = "check"))
        }
    }

    suspend fun select(uri: Uri) {
        if (ui.active || ui.checking) return
        firmware = null; remoteRelease = null
        set(CardOtaUi(stage = "loading"))
        // firmware!! refers to the value assigned just above.
        try { firmware = withContext(Dispatchers.IO) { importCatalog(context).select(context.contentResolver, uri) }
            set(CardOtaUi(stage = "ready", name = firmware!!.name, version = firmware!!.displayVersion, total = firmware!!.bytes.size.toLong())) }
        catch (cause: CancellationException) { set(CardOtaUi(stage = "failed", failure = "interrupted")); throw cause }
        catch (cause: Exception) { set(CardOtaUi(stage = "failed", failure = (cause as? CardOtaFailure)?.reason ?: "file")) }
    }

    suspend fun upgrade(device: CardDevice) {
        // Requires a package from select or checkLatest.
        if (ui.active || ui.checking || firmware == null && remoteRelease == null) return
        set(ui.copy(stage = "prepare", received = 0, failure = ""))
        // Set once the card has been handed over to the upgrade, so a failure afterwards drops the connection.
        val committed = Ref.BooleanRef()
        try {
            // If the only release now listed for the model differs by != from the chosen one, the
            // screen resets and a fresh check runs instead of an upgrade.
            remoteRelease?.let { selected ->
                val latest = runInterruptible(Dispatchers.IO) { remote.releases() }.filter { it.model == selected.model }.singleOrNull()
                if (latest != selected) { set(CardOtaUi()); checkLatest(device); return }
            }
            // A local file takes precedence; a downloaded package is kept in firmware, so a retry
            // skips the download.
            val selected = firmware ?: run {
                val release = remoteRelease ?: throw CardOtaFailure("package")
                set(ui.copy(stage = "downloading", received = 0))
                runInterruptible(Dispatchers.IO) { remote.download(release) }.also {
                    firmware = it
                }
            }
            set(ui.copy(stage = "prepare", received = 0))
            // Each card call gets 10 s; a timeout is reported as "timeout" and is not rethrown.
            val before = withTimeout(10_000) { gateway.info() }
            otaRequire(before.recording == 0, "recording")
            otaRequire(cardOtaBatteryReady(before.battery), "battery")
            selected.checkReportedModel(before.model)
            val serial = withTimeout(10_000) { gateway.command(CardAction.SN) }
            otaRequire(serial.any { it.toInt() != 0 }, "model")
            val xinkTest = before.model.trim(*charArrayOf()) == "xink_test"
            val receipt = receiptKey(serial)
            val release = remoteRelease
            // A remote release reuses the receipt check; for a file, equal versions are refused
            // unless the card reports xink_test.
            if (release != null) otaRequire(release.available(before.version, prefs.getLong("$receipt:code", 0), prefs.getString("$receipt:hash", "").orEmpty()), "same")
            else if (!xinkTest) otaRequire(before.version.trim(*charArrayOf()) != selected.deviceVersion, "same")
            // Only a card whose BIND_INFO matches uid is upgraded.
            otaRequire(withTimeout(10_000) { gateway.command(CardAction.BIND_INFO) }.contentEquals(uid), "binding")
            withCardOtaProtection({ acquireProtection(ui) }) { lease ->
                CardOtaUpgradeFlow(this, committed, device, selected, before, release, receipt, serial).run(lease)
            }
        } catch (cause: CancellationException) {
            set(ui.copy(stage = "failed", failure = if (cause is TimeoutCancellationException) "timeout" else "interrupted"))
            // A timeout counts as an ordinary failure; any other cancellation propagates.
            if (cause !is TimeoutCancellationException) throw cause
        } catch (cause: Exception) {
            Log.e("", "Upgrade failed at ${ui.stage}", cause)
            // Any error during downloading becomes "download"; otherwise the CardOtaFailure reason
            // is used, or "connection" if there is none.
            val reason = if (ui.stage == "downloading") "download" else (cause as? CardOtaFailure)?.reason ?: "connection"
            set(ui.copy(stage = "failed", failure = reason))
        } finally {
            protection?.close(); protection = null
            link?.close(); link = null
            connection = null
            // A card left committed without success is disconnected rather than kept in a
            // half-upgraded session.
            if (committed.element && ui.stage != "success") gateway.disconnect()
        }
    }

    // Makes up to 3 attempts within 30 s overall, waiting 2000 shl 0 = 2 s, then 2000 shl 1 = 4 s,
    // with no wait after the third attempt.
    internal suspend fun reconnect(address: String) = withTimeout(30_000) {
        var last: Exception? = null
        repeat(3) {
            try {
                gateway.connect(address)
                return@withTimeout
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                last = cause
                if (it < 2) delay(2_000L shl it)
            }
        }
        // last holds the third attempt's error, since every failed attempt overwrites it.
        throw last as Exception
    }

    // Unlike upgrade's cleanup, this never calls gateway.disconnect; cancelling connection ends
    // any wait on it with cancellation.
    fun close() {
        protection?.close(); protection = null
        link?.close(); link = null; connection?.cancel(); connection = null
    }
}
