/*
 * Stand-in for the recording card, a BLE device that can't be had here. It plays the card's part
 * behind Robolectric's Bluetooth shadows: it advertises to the scans the app has registered with
 * ShadowBluetoothLeScanner, takes every GATT link the app opens to its address (through
 * ShadowBluetoothDevice's connection interceptor and ShadowBluetoothGatt), and answers the framed
 * commands the in-tree SDK (com.evmevel.sdk) writes, from the state it keeps: its binding, clock,
 * settings, recording state and the recordings a test gives it.
 *
 * The wire format follows what the SDK sends and parses (SdkProtocol, RecordingCardProtocol,
 * EvmeVelSdk): the card family with manufacturer ID 0x1615, service 0x10B0 (write 0x10B1, command
 * notify 0x10B2, realtime 0x10B3, file data 0x10B4); commands arrive as
 * [13 31][version][cmd][len][data][CRC16-IBM LE] and replies go out as [31 13][version][cmd][len]
 * [data][CRC16 LE] on the command channel; file bytes go out unframed on the file channel.
 *
 * Use: StandInCard().apply { addRecording(name, bytes) }.powerOn() once the app's Bluetooth is on;
 * powerOff() drops its links. Everything it does runs on the main looper, as the stack's
 * callbacks do.
 */
package stubs.card

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class StandInCard(
    val address: String = "C0:FF:EE:12:34:56",
    val name: String = "AI Note C1",
    val serial: String = "AB12CD34EF",
) {
    /** One recording on the card's storage. */
    class Recording(val name: String, val bytes: ByteArray, val type: Int = 0)

    // What the card keeps.
    val recordings = linkedMapOf<String, Recording>()
    /** The 16-byte owner key written by BIND; null while unbound. */
    var binding: ByteArray? = null
    /** The clock the phone last set, as the six bytes 0x04 carries (year-2000, month, day, h, m, s). */
    var clock: ByteArray? = null
        private set
    var segment = 0
    var noise = 0
    var led = true
    var usbCopy = false
    var voice = true
    var screenAlwaysOn = false
    var displayLanguage = 0
    /** 0 idle, 1 recording, 2 paused; also set as the card's own record button sets it. */
    var recState = 0
    var battery = 80
    /** The signal strength the phone's radio reads for it, in dBm. */
    var rssi = -52
    val totalMb = 7_600
    val model = "AI Note C1"
    val version = byteArrayOf(1, 2, 10)
    /**
     * What the card's microphone picks up during its next recording; stopping the recording files
     * it under the recording's start time, as the card names its files (yyyyMMddHHmmss).
     */
    var heard: ByteArray = ByteArray(0)
    /** Commands received, in order, for the test to read. */
    val received = mutableListOf<Int>()

    private val main = Handler(Looper.getMainLooper())
    private val links = mutableListOf<Link>()
    private var powered = false
    private var recordingStarted = 0L

    fun addRecording(name: String, bytes: ByteArray, type: Int = 0) {
        recordings[name] = Recording(name, bytes, type)
    }

    private val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    /** Takes every GATT link opened to its address and starts advertising to active scans. */
    fun powerOn() {
        powered = true
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt -> accept(gatt) }
        advertise()
    }

    /** Ends its links as a card switched off does and stops advertising. */
    fun powerOff() {
        powered = false
        main.removeCallbacksAndMessages(null)
        links.toList().forEach { drop(it) }
    }

    // ----- Advertising -----

    /**
     * Each advertisement goes to every scan the app has running whose filters it passes (an empty
     * filter list passes all, as the radio does), then repeats while the card is on.
     */
    private fun advertise() {
        if (!powered) return
        val scanner = adapter.bluetoothLeScanner
        if (scanner != null) {
            val result = ScanResult(adapter.getRemoteDevice(address), scanRecord(), rssi, SystemClock.elapsedRealtimeNanos())
            shadowOf(scanner).activeScans.toList().forEach { scan ->
                val filters = scan.scanFilters().orEmpty()
                if (filters.isEmpty() || filters.any { it.matches(result) }) {
                    scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
        main.postDelayed(::advertise, 500)
    }

    /**
     * Flags, the complete name, the 16-bit service list and the manufacturer data (ID 0x1615:
     * the six address bytes, then the ten-character serial).
     */
    private fun scanRecord(): ScanRecord {
        val out = ByteArrayOutputStream()
        fun field(type: Int, data: ByteArray) {
            out.write(data.size + 1); out.write(type); out.write(data)
        }
        field(0x01, byteArrayOf(0x06))
        field(0x09, name.toByteArray(Charsets.US_ASCII))
        field(0x03, byteArrayOf(SERVICE.toByte(), (SERVICE shr 8).toByte()))
        val mac = address.split(':').map { it.toInt(16).toByte() }.toByteArray()
        field(0xFF, byteArrayOf(MANUFACTURER.toByte(), (MANUFACTURER shr 8).toByte()) + mac + serial.toByteArray(Charsets.US_ASCII))
        return ScanRecord.parseFromBytes(out.toByteArray())
    }

    // ----- GATT links -----

    /**
     * One GATT link the app opened. It sits between the shadow GATT and the app's callback: it
     * passes every callback on, and reads the app's writes (commands) and CCCD writes
     * (subscriptions) as the card's side of the link.
     */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val service = gattService()
        val subscribed = mutableSetOf<UUID>()
        val pending = ByteArrayOutputStream()
        var mtu = 23
        var open = true
        /** The file being sent on this link; cleared by 0x0C. */
        var sending: Recording? = null

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                open = false
                links.remove(this)
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = minOf(mtu, MAX_MTU)
            app.onMtuChanged(gatt, this.mtu, status)
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)

        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, this@StandInCard.rssi, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val value = descriptor.value
            if (descriptor.uuid == CCCD) {
                if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed += descriptor.characteristic.uuid
                else subscribed -= descriptor.characteristic.uuid
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The value is taken before the app hears of the write, since its next queued write
            // reuses the characteristic.
            val value = characteristic.value?.clone()
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == uuid(SERVICE + 1) && value != null) main.post { receive(this, value) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, value, status)

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) =
            app.onDescriptorRead(gatt, descriptor, status, value)

        /** Sends bytes on one of its notify characteristics, cut to the link's MTU, in order. */
        fun notify(characteristic: Int, bytes: ByteArray) {
            val ch = service.getCharacteristic(uuid(characteristic))
            var offset = 0
            val size = mtu - 3
            while (offset < bytes.size) {
                val chunk = bytes.copyOfRange(offset, minOf(bytes.size, offset + size))
                main.post {
                    if (open && powered && ch.uuid in subscribed) app.onCharacteristicChanged(gatt, ch, chunk)
                }
                offset += size
            }
        }
    }

    private fun gattService(): BluetoothGattService {
        val service = BluetoothGattService(uuid(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                uuid(SERVICE + 1),
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        )
        for (notify in SERVICE + 2..SERVICE + 4) {
            service.addCharacteristic(
                BluetoothGattCharacteristic(uuid(notify), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                }
            )
        }
        return service
    }

    /** A new link comes up a moment after the app asks for it, if the card is on. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val link = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(link)
        shadow.addDiscoverableService(link.service)
        link.service.characteristics
            .filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            .forEach(shadow::allowCharacteristicNotification)
        links += link
        main.post {
            if (powered && link.open && !shadow.isClosed) shadow.notifyConnection(address)
        }
    }

    private fun drop(link: Link) {
        link.open = false
        links.remove(link)
        val shadow = shadowOf(link.gatt)
        if (!shadow.isClosed) link.app.onConnectionStateChange(link.gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    // ----- Commands -----

    /** Collects written bytes into whole frames with the phone-to-card head, checking each CRC. */
    private fun receive(link: Link, bytes: ByteArray) {
        if (!link.open || !powered) return
        link.pending.write(bytes)
        var data = link.pending.toByteArray()
        while (data.size >= 7) {
            if (data[0] != COMMAND_HEAD0 || data[1] != COMMAND_HEAD1) {
                data = data.copyOfRange(1, data.size); continue
            }
            val length = data[4].toInt() and 0xFF
            if (data.size < length + 7) break
            val crc = (data[length + 5].toInt() and 0xFF) or ((data[length + 6].toInt() and 0xFF) shl 8)
            if (crc == crc16(data, length + 5)) answer(link, data[3].toInt() and 0xFF, data.copyOfRange(5, 5 + length))
            data = data.copyOfRange(length + 7, data.size)
        }
        link.pending.reset()
        link.pending.write(data)
    }

    private fun reply(link: Link, cmd: Int, data: ByteArray) {
        val frame = ByteArray(data.size + 7)
        frame[0] = REPLY_HEAD0; frame[1] = REPLY_HEAD1; frame[2] = VERSION; frame[3] = cmd.toByte(); frame[4] = data.size.toByte()
        data.copyInto(frame, 5)
        val crc = crc16(frame, data.size + 5)
        frame[data.size + 5] = crc.toByte(); frame[data.size + 6] = (crc shr 8).toByte()
        link.notify(SERVICE + 2, frame)
    }

    private fun ok(link: Link, cmd: Int) = reply(link, cmd, byteArrayOf(0))

    private fun answer(link: Link, cmd: Int, data: ByteArray) {
        received += cmd
        when (cmd) {
            0x01 -> reply(link, cmd, serial.toByteArray(Charsets.US_ASCII))
            0x02 -> reply(link, cmd, binding?.clone() ?: byteArrayOf(0))
            0x03 -> {
                // Seventeen zero bytes unbind (this family's form of the unbind payload); anything
                // else carries the new owner key in its first 16 bytes.
                if (data.size != 17) return reply(link, cmd, byteArrayOf(1))
                binding = if (data.all { it == 0.toByte() }) null else data.copyOfRange(0, 16)
                ok(link, cmd)
                // An unbound card ends the link once its answer is out, as the app waits for.
                if (binding == null) main.post { drop(link) }
            }
            0x04 -> if (data.size == 6) { clock = data.clone(); ok(link, cmd) } else reply(link, cmd, byteArrayOf(1))
            0x05 -> reply(link, cmd, deviceInfo())
            0x06 -> record(link, cmd, recState == 0, 1)
            0x07 -> record(link, cmd, recState != 0, 0)
            0x08 -> record(link, cmd, recState == 1, 2)
            0x09 -> record(link, cmd, recState == 2, 1)
            0x0A -> {
                recordings.values.forEach { reply(link, cmd, fileEntry(it)) }
                reply(link, cmd, byteArrayOf(2))
            }
            0x0B -> sendFile(link, data)
            0x0C -> link.sending = null
            0x0D -> reply(link, cmd, byteArrayOf(if (recordings.remove(String(data, Charsets.US_ASCII)) != null) 0 else 1))
            0x10 -> { recordings.clear(); ok(link, cmd) }
            0x11 -> { led = switch(data, led); ok(link, cmd) }
            0x12 -> {
                segment = 0; noise = 0; led = true; usbCopy = false; voice = true; screenAlwaysOn = false; displayLanguage = 0
                ok(link, cmd)
            }
            0x13 -> { usbCopy = switch(data, usbCopy); ok(link, cmd) }
            0x14 -> { voice = switch(data, voice); ok(link, cmd) }
            0x15 -> reply(link, cmd, recordInfo())
            0x16 -> if (data.size == 1 && data[0] in 0..3) { segment = data[0].toInt(); ok(link, cmd) } else reply(link, cmd, byteArrayOf(1))
            0x17 -> if (data.size == 1 && data[0] in 0..16) { noise = data[0].toInt(); ok(link, cmd) } else reply(link, cmd, byteArrayOf(1))
            0x18 -> Unit
            0x1A -> { screenAlwaysOn = switch(data, screenAlwaysOn); ok(link, cmd) }
            // No Wi-Fi module: the hotspot switch is refused.
            0x1B -> reply(link, cmd, byteArrayOf(1))
            0x1D -> if (data.size == 1 && data[0] in 0..49) { displayLanguage = data[0].toInt(); ok(link, cmd) } else reply(link, cmd, byteArrayOf(1))
            0x1E -> reply(link, cmd, byteArrayOf(displayLanguage.toByte()))
            else -> reply(link, cmd, byteArrayOf(1))
        }
    }

    /** A one-byte payload sets the switch (1 on, 0 off); an empty one flips it. */
    private fun switch(data: ByteArray, current: Boolean) = if (data.size == 1) data[0] != 0.toByte() else !current

    private fun record(link: Link, cmd: Int, allowed: Boolean, next: Int) {
        if (!allowed) return reply(link, cmd, byteArrayOf(1))
        if (recState == 0 && next == 1) recordingStarted = System.currentTimeMillis()
        if (next == 0 && heard.isNotEmpty()) addRecording(stamp(recordingStarted), heard)
        recState = next
        ok(link, cmd)
    }

    private fun stamp(millis: Long): String =
        String.format(java.util.Locale.US, "%1\$tY%1\$tm%1\$td%1\$tH%1\$tM%1\$tS", Calendar.getInstance().apply { timeInMillis = millis })

    /**
     * The 0x05 reply as SdkProtocol.parseDeviceInfo and RecordingCardSettingsProtocol read it:
     * sizes, charging, battery, recording state, version, USB copy, recording mode, model,
     * noise, segment, screen, USB connection, Wi-Fi, recording format (0 = MP3), algorithm
     * library and audio header format.
     */
    private fun deviceInfo(): ByteArray {
        val d = ByteArray(54)
        val free = (totalMb - recordings.values.sumOf { it.bytes.size.toLong() } / (1024 * 1024)).toInt()
        putBe32(d, 0, totalMb); putBe32(d, 4, free)
        d[8] = 0; d[9] = battery.toByte(); d[10] = recState.toByte()
        version.copyInto(d, 11)
        d[14] = if (usbCopy) 1 else 0
        d[15] = 1
        model.toByteArray(Charsets.US_ASCII).copyInto(d, 17)
        d[39] = noise.toByte(); d[41] = segment.toByte(); d[42] = if (screenAlwaysOn) 1 else 0
        d[43] = 0; d[44] = 0; d[49] = 0; d[51] = 0; d[52] = 0; d[53] = 0
        return d
    }

    /** A 0x0A entry: status 0, the name in 14 bytes, the size big-endian, the type. */
    private fun fileEntry(recording: Recording): ByteArray {
        val d = ByteArray(20)
        recording.name.toByteArray(Charsets.US_ASCII).copyOf(14).copyInto(d, 1)
        putBe32(d, 15, recording.bytes.size)
        d[19] = recording.type.toByte()
        return d
    }

    /** The 0x15 reply: state, the start stamp in 14 bytes, the elapsed seconds, the type. */
    private fun recordInfo(): ByteArray {
        val d = ByteArray(20)
        d[0] = recState.toByte()
        if (recState != 0) {
            stamp(recordingStarted).toByteArray(Charsets.US_ASCII).copyInto(d, 1)
            putBe32(d, 15, ((System.currentTimeMillis() - recordingStarted) / 1000).toInt())
        }
        return d
    }

    /**
     * 0x0B: the name and a big-endian offset. Status 1 when the file is missing or a transfer is
     * running; otherwise a start frame with the file size, the bytes from the offset on the file
     * channel, and an end frame.
     */
    private fun sendFile(link: Link, data: ByteArray) {
        if (data.size < 5) return reply(link, 0x0B, byteArrayOf(1))
        val name = String(data, 0, data.size - 4, Charsets.US_ASCII)
        val offset = be32(data, data.size - 4)
        val recording = recordings[name]
        if (recording == null || offset > recording.bytes.size || link.sending != null) return reply(link, 0x0B, byteArrayOf(1))
        link.sending = recording
        val start = ByteArray(5)
        putBe32(start, 1, recording.bytes.size)
        reply(link, 0x0B, start)
        // The file bytes follow the start frame one notification at a time, so a 0x0C from the
        // phone stops them where they are; the end frame closes a complete file.
        val size = link.mtu - 3
        fun next(from: Int) {
            if (link.sending !== recording || !link.open) return
            if (from >= recording.bytes.size) {
                link.sending = null
                reply(link, 0x0B, byteArrayOf(2))
                return
            }
            link.notify(SERVICE + 4, recording.bytes.copyOfRange(from, minOf(recording.bytes.size, from + size)))
            main.post { next(from + size) }
        }
        main.post { next(offset.toInt()) }
    }

    private companion object {
        const val MANUFACTURER = 0x1615
        const val SERVICE = 0x10B0
        const val MAX_MTU = 247
        const val COMMAND_HEAD0 = 0x13.toByte()
        const val COMMAND_HEAD1 = 0x31.toByte()
        const val REPLY_HEAD0 = 0x31.toByte()
        const val REPLY_HEAD1 = 0x13.toByte()
        const val VERSION = 1.toByte()
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun uuid(short: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))

        fun putBe32(d: ByteArray, offset: Int, value: Int) {
            d[offset] = (value ushr 24).toByte(); d[offset + 1] = (value ushr 16).toByte()
            d[offset + 2] = (value ushr 8).toByte(); d[offset + 3] = value.toByte()
        }

        fun be32(d: ByteArray, offset: Int): Long =
            (0 until 4).fold(0L) { total, i -> (total shl 8) or (d[offset + i].toLong() and 0xFF) }

        /** CRC16-IBM (reflected poly 0xA001, initial 0) over the first length bytes. */
        fun crc16(data: ByteArray, length: Int): Int {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor (data[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc and 0xFFFF
        }
    }
}
