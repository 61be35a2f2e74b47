/*
 * Runs one Bluetooth LE GATT link for card OTA transfers. connect opens the connection, and the
 * callback chain then discovers services, picks the single supported profile, and enables
 * notifications or indications through the CCCD. The CCCD write result completes ready, after
 * which connect requests a larger MTU. GATT callbacks are reposted to the main thread through
 * event, and the suspend functions run on Dispatchers.Main.immediate, so the shared fields are
 * touched from that one thread. write sends attPayload-sized chunks one at a time, incoming
 * notifications are decoded into packets for receive, and fail completes every pending wait with a
 * CardOtaFailure.
 */
package cn.draridex.jiyi

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class CardOtaBle(private val context: Context) : CardOtaLink {
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    var profile: CardOtaGattProfile? = null
        private set
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    /**
     * Completes once the CCCD write succeeds, or fails on any earlier error; a deferred completes
     * only once, so together with the gatt == null check in connect this instance serves a single
     * connection.
     */
    private val ready = CompletableDeferred<Unit>()
    /**
     * Non-null only while one chunk write is in flight; onCharacteristicWrite completes it.
     */
    private var writing: CompletableDeferred<Unit>? = null
    private val gapName: UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb")
    private var readingModel: CompletableDeferred<String>? = null
    private var negotiating: CompletableDeferred<Unit>? = null
    private var closed = false
    // ATT_MTU=247 leaves 244 usable bytes.
    private var attPayload = 20
    /**
     * Holds up to 128 decoded packets; when it is full, notification fails the link with
     * "protocol" instead of dropping a packet.
     */
    private val packets = Channel<CardOtaPacket>(128)
    private val decoder = CardOtaDecoder()
    var discoveredServices: List<String> = emptyList()
        private set
    /**
     * Completing an already-completed deferred has no effect, so repeated calls are harmless; once
     * the channel is closed, receive still returns buffered packets and then throws this error.
     */
    private fun fail(reason: String) {
        val error = CardOtaFailure(reason)
        ready.completeExceptionally(error); writing?.completeExceptionally(error); readingModel?.completeExceptionally(error); packets.close(error)
    }
    // Runs GATT events on the main thread, ignoring those from stale or closed connections.
    private fun event(source: BluetoothGatt, action: () -> Unit) {
        main.post {
            if (closed || source !== gatt) return@post
            // An exception inside a callback becomes a "protocol" failure instead of propagating
            // out of the main looper.
            try { action() } catch (cause: Exception) { Log.e("CardOta", "GATT callback failed", cause); fail("protocol") }
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = event(g) {
            // Any non-success status or a disconnect fails the link; a successful connect starts
            // service discovery.
            if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) fail("connection")
            else if (state == BluetoothProfile.STATE_CONNECTED && !g.discoverServices()) fail("connection")
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = event(g) {
            if (status != BluetoothGatt.GATT_SUCCESS) return@event fail("connection")
            discoveredServices = g.services.map { it.uuid.toString() }
            // singleOrNull leaves profile null when no profile matches or more than one matches,
            // so both cases fail as "unsupported".
            profile = CardOtaGattProfile.supported.singleOrNull { selection ->
                val service = g.getService(UUID.fromString(selection.service))
                service?.getCharacteristic(UUID.fromString(selection.write)) != null && service.getCharacteristic(UUID.fromString(selection.notify)) != null
            }
            val selected = profile ?: return@event fail("unsupported")
            val service = g.getService(UUID.fromString(selected.service))
            writeChar = service?.getCharacteristic(UUID.fromString(selected.write))
            notifyChar = service?.getCharacteristic(UUID.fromString(selected.notify))
            val write = writeChar; val notify = notifyChar
            // The write characteristic must allow writes either with or without response.
            if (write == null || notify == null || write.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) return@event fail("unsupported")
            // 0x2902 is the Client Characteristic Configuration Descriptor, which must be written
            // to turn notifications on at the peer.
            val cccd = notify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: return@event fail("unsupported")
            if (!g.setCharacteristicNotification(notify, true)) fail("unsupported")
            else {
                // Notify is chosen over indicate when the characteristic supports both.
                val value = when {
                    notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    notify.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> return@event fail("unsupported")
                }
                // From API 33 writeDescriptor takes the value and returns a status code; older
                // releases read the value set on the descriptor and return a boolean.
                val accepted = if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
                else { cccd.value = value; @Suppress("DEPRECATION") g.writeDescriptor(cccd) }
                if (!accepted) fail("connection")
            }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = event(g) {
            // Only the CCCD write is issued by this class, so this result decides whether connect
            // proceeds.
            if (status == BluetoothGatt.GATT_SUCCESS) ready.complete(Unit) else fail("connection")
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = event(g) {
            // Write results for other characteristics are ignored; a failed result on the write
            // characteristic fails the whole link.
            if (characteristic.uuid == writeChar?.uuid) if (status == BluetoothGatt.GATT_SUCCESS) writing?.complete(Unit) else fail("connection")
        }
        @Suppress("DEPRECATION") @Deprecated("Legacy callback")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) { if (Build.VERSION.SDK_INT < 33) notification(g, characteristic, characteristic.value?.copyOf() ?: ByteArray(0)) }
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) = notification(g, characteristic, value.copyOf())
        @Suppress("DEPRECATION") @Deprecated("Legacy callback")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { if (Build.VERSION.SDK_INT < 33) modelRead(g, c, c.value ?: ByteArray(0), status) }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = modelRead(g, c, value.copyOf(), status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = event(g) {
            // Values below 23 or a failed status leave attPayload unchanged, while the completion
            // runs on every result, so connect stops waiting either way.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) attPayload = minOf(mtu - 3, 244); negotiating?.complete(Unit)
        }
    }
    private fun modelRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = event(g) {
        if (c.uuid != gapName) return@event
        // Accepts 1 to 64 bytes and trims NUL and space from both ends; an empty value, a longer
        // value or an error status fails with "model".
        if (status == BluetoothGatt.GATT_SUCCESS && value.size in 1..64) readingModel?.complete(String(value, Charsets.UTF_8).trim('\u0000', ' '))
        else readingModel?.completeExceptionally(CardOtaFailure("model"))
    }

    // Reads the GAP device name characteristic as the model string.
    override suspend fun readModel(): String = withContext(Dispatchers.Main.immediate) {
        val current = gatt ?: throw CardOtaFailure("connection")
        // 0x1800 is the Generic Access service, which holds the device name characteristic.
        val value = current.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"))?.getCharacteristic(gapName) ?: throw CardOtaFailure("model")
        CompletableDeferred<String>().also { readingModel = it }.run {
            // readingModel is cleared in finally, so a read result arriving after the 10-second
            // timeout finds null and is dropped.
            try { otaRequire(current.readCharacteristic(value), "model"); withTimeout(10_000) { await() } } finally { readingModel = null }
        }
    }
    private fun notification(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) = event(g) {
        if (characteristic.uuid != notifyChar?.uuid) return@event
        decoder.append(bytes).forEach {
            // Logs only these command values, with at most the first 96 payload bytes shown as
            // hex.
            if (it.command in setOf(1,2,3,6,7)) Log.d("CardOta", "rx command=${it.command} length=${it.payload.size} payload=${it.payload.take(96).joinToString("") { byte -> "%02x".format(byte) }}")
            if (packets.trySend(it).isFailure) return@event fail("protocol")
        }
    }

    // Wait for GATT ready and the bounded MTU request result.
    override suspend fun connect(address: String) = withContext(Dispatchers.Main.immediate) {
        otaRequire(!closed && gatt == null, "connection")
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        otaRequire(adapter != null && adapter.isEnabled, "connection")
        gatt = adapter!!.getRemoteDevice(address).connectGatt(context.applicationContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        // This throws the failure passed to fail when the connection, discovery or CCCD write goes
        // wrong, or a timeout after 25 seconds.
        withTimeout(25_000) { ready.await() }
        val mtu = CompletableDeferred<Unit>()
        negotiating = mtu
        // If the MTU request is refused, or no answer arrives within 3 seconds, connect still
        // returns and writes use the current attPayload.
        try { if (gatt?.requestMtu(247) == true) withTimeoutOrNull(3_000) { mtu.await() } } finally { negotiating = null }
        Unit
    }
    override suspend fun write(bytes: ByteArray) = withContext(Dispatchers.Main.immediate) {
        val current = gatt ?: throw CardOtaFailure("connection")
        val characteristic = writeChar ?: throw CardOtaFailure("unsupported")
        // For example, 500 bytes with attPayload 244 are sent as 244, 244 and 12; an empty array
        // sends nothing.
        bytes.asList().chunked(attPayload).forEach { chunk ->
            otaRequire(!closed && writing == null, "connection")
            val pending = CompletableDeferred<Unit>(); writing = pending
            try {
                // An acknowledged write is preferred; write-without-response is used only when
                // plain write is absent.
                val type = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                val accepted = if (Build.VERSION.SDK_INT >= 33) current.writeCharacteristic(characteristic, chunk.toByteArray(), type) == BluetoothGatt.GATT_SUCCESS
                else { characteristic.writeType = type; characteristic.value = chunk.toByteArray(); @Suppress("DEPRECATION") current.writeCharacteristic(characteristic) }
                // Each chunk waits up to 5 seconds for onCharacteristicWrite before the next one
                // is sent.
                otaRequire(accepted, "connection"); withTimeout(5_000) { pending.await() }
            } finally { writing = null }
        }
    }
    /**
     * Suspends until a packet is decoded; after fail or close it throws that failure once the
     * buffer is empty.
     */
    override suspend fun receive() = packets.receive()
    /**
     * closed is set first so queued callbacks are ignored, and fail wakes every waiting caller;
     * exceptions from disconnect and close are discarded.
     */
    override fun close() { closed = true; fail("connection"); val value = gatt; gatt = null; runCatching { value?.disconnect() }; runCatching { value?.close() } }
}
