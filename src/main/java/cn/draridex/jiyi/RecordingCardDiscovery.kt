/*
 * Runs a Bluetooth LE scan, turns each advertisement into a CardDevice reported on the main
 * thread, and provides helpers that rank discovered cards and pull a serial out of a manufacturer
 * payload. start stores a fresh ScanCallback with its scanner, and stop clears both. Every posted
 * result first checks that it came from the current callback, so reports from a stopped scan are
 * dropped. Each result passes through supportsRecordingCard and recordingCardBroadcastSerial
 * before reaching found, and scan failures stop the scan and go to failure.
 */
package cn.draridex.jiyi

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.evmevel.sdk.RecordingCardProtocol
import java.util.Locale

class RecordingCardDiscovery(
    private val context: Context,
    private val found: (CardDevice) -> Unit,
    private val failure: (String) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A scan that is already running counts as success, so calling start twice never registers
        // a second callback.
        if (callback != null) return true
        // A missing permission, Bluetooth being off or no LE scanner all return false without
        // calling failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) return false
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        if (!adapter.isEnabled) return false
        val s = adapter.bluetoothLeScanner ?: return false
        val c = scanCallback()
        // The fields are set before startScan so that results arriving at once pass the identity
        // check; if startScan throws, stop clears them and the exception is rethrown.
        scanner = s
        callback = c
        return try {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0L)
                .build()
            // An empty filter list reports every advertiser; supported cards are picked out later
            // by supportsRecordingCard.
            s.startScan(emptyList<ScanFilter>(), settings, c)
            true
        } catch (e: Exception) {
            stop()
            throw e
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val c = callback
        // Clearing callback first makes results already posted by the old callback fail their
        // identity check.
        callback = null
        try {
            // A SecurityException is swallowed so the finally block still resets scanner.
            if (c != null) scanner?.stopScan(c)
        } catch (_: SecurityException) {
        } finally {
            scanner = null
        }
    }

    private fun scanCallback() = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val record = result.scanRecord
            // The advertised name wins, and the device's own name is the fallback; a missing
            // permission yields an empty name.
            val name = record?.deviceName?.takeIf(String::isNotBlank)
                ?: try { result.device.name.orEmpty() } catch (_: SecurityException) { "" }
            val serviceUuids = record?.serviceUuids.orEmpty().map { it.toString() } +
                record?.serviceData.orEmpty().keys.map { it.toString() }
            val manufacturerIds = record?.manufacturerSpecificData
                ?.let { data -> (0 until data.size()).map(data::keyAt) }.orEmpty()
            val supported = supportsRecordingCard(name, serviceUuids, manufacturerIds)
            main.post {
                // Drops results from a callback that stop has cleared or a later start has
                // replaced.
                if (callback !== this) return@post
                val address = result.device.address
                // Manufacturer data is looked up under ID 5653 first, then under 5398.
                val broadcastSerial = record
                    ?.getManufacturerSpecificData(5653)
                    ?: record?.getManufacturerSpecificData(5398)
                val resolvedSerial = recordingCardBroadcastSerial(address, broadcastSerial).orEmpty()
                val hasBroadcastName = name.isNotBlank()
                // Unnamed supported cards get the generic card title, and unnamed other devices
                // show their address.
                val displayName = when {
                    hasBroadcastName -> name
                    supported -> context.getString(R.string.card_title)
                    else -> address
                }
                found(
                    CardDevice(
                        displayName,
                        address,
                        result.rssi,
                        resolvedSerial,
                        protocolSupported = supported,
                        hasBroadcastName = hasBroadcastName
                    )
                )
            }
        }

        override fun onScanFailed(error: Int) {
            main.post {
                // Same identity check as for results, so a failure from a stale scan is ignored.
                if (callback === this) {
                    stop()
                    failure("SCAN_FAILED: $error")
                }
            }
        }
    }
}

/**
 * A recognised manufacturer ID or a recognised service UUID is enough; the name is not consulted.
 */
fun supportsRecordingCard(name: String, services: List<String>, manufacturerIds: List<Int> = emptyList()): Boolean =
    manufacturerIds.any(RecordingCardProtocol::supportsManufacturerId) ||
        services.any(RecordingCardProtocol::supportsServiceUuid)

/**
 * Ranks protocol cards first, then devices whose binding is not FOREIGN (an address missing from
 * the map counts as not FOREIGN), then named devices, then stronger signal with null RSSI last;
 * name and address, ignoring case, break any remaining ties.
 */
fun sortDiscoveredCards(
    devices: List<CardDevice>,
    nearbyBindings: Map<String, NearbyCardBinding> = emptyMap()
): List<CardDevice> = devices.sortedWith(
    compareByDescending<CardDevice> { it.protocolSupported }
        .thenByDescending { nearbyBindings[it.address] != NearbyCardBinding.FOREIGN }
        .thenByDescending { it.hasBroadcastName }
        .thenByDescending { cardRssiOrNull(it.rssi) ?: Int.MIN_VALUE }
        .thenBy { it.name.lowercase(Locale.ROOT) }
        .thenBy { it.address.uppercase(Locale.ROOT) }
)

/**
 * Derives the card's serial from the manufacturer broadcast.
 *
 * The payload holds the six-byte Bluetooth address, in either byte order, followed
 * by a ten-character ASCII serial.
 */
fun recordingCardBroadcastSerial(address: String, payload: ByteArray?): String? {
    if (payload == null || payload.size != 16) return null
    // Each colon-separated part must be two hex digits, and a return inside map exits the whole
    // function with null, so "AA:BB:CC:DD:EE:FF" becomes six bytes.
    val macBytes = address.split(':').map { value ->
        if (value.length != 2) return null
        value.toIntOrNull(16)?.takeIf { it in 0..255 }?.toByte() ?: return null
    }.toByteArray()
    if (macBytes.size != 6) return null
    val broadcastMac = payload.copyOfRange(0, 6)
    // For AA:BB:CC:DD:EE:FF the payload may start AA BB CC DD EE FF or FF EE DD CC BB AA; any
    // other prefix is rejected.
    if (!broadcastMac.contentEquals(macBytes) && !broadcastMac.contentEquals(macBytes.reversedArray())) return null
    // With this rule "AB12CD34EF" passes, while "ABCDEFGHIJ" and "0123456789" are rejected.
    val serial = payload.copyOfRange(6, 16).toString(Charsets.US_ASCII)
    // Only ten alphanumeric characters mixing letters and digits are accepted.
    if (!serial.matches(Regex("[A-Za-z0-9]{10}")) || serial.all(Char::isLetter) || serial.all(Char::isDigit)) return null
    return serial
}
