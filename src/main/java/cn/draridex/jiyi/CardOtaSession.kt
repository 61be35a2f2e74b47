/*
 * Drives a firmware update over a CardOtaLink: a fixed handshake, then a loop in which the device
 * asks for bursts of the image. transfer sends the image header and checks the prepare reply. It
 * then reads the device's timeout, chunk size, delay and compression settings, and answers each
 * burst request with the chunks the device marks as wanted. Every incoming packet goes through
 * receive, which uses the current waitMs, so the values learned in the second step govern all
 * later reads. Progress goes to update as a stage name and byte count, and restartMs and
 * deviceValidated stay readable after transfer returns.
 */
package cn.draridex.jiyi

import java.util.zip.CRC32
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal class CardOtaSession(
  private val link: CardOtaLink,
  private val firmware: CardFirmware,
  private val update: (String, Long) -> Unit
) {
  /**
   * Overwritten from field 2 of the second device reply, clamped to 5000..60000.
   */
  var restartMs = 20_000L
    private set
  /**
   * Per-packet receive timeout, replaced from field 1 of the second reply and clamped to
   * 2000..60000, so a device value of 500 becomes 2000.
   */
  private var waitMs = 15_000L
  /**
   * Set once the card has accepted the whole image and asked to reboot.
   */
  var deviceValidated = false
    private set

  /**
   * A command 7 packet must carry status 100000 in field 127, so any other status aborts whichever
   * step is waiting.
   */
  private suspend fun receive(): CardOtaPacket {
    val packet = withTimeout(waitMs) { link.receive() }
    if (packet.command == 0x07) {
      val status = CardOtaWire.u32(CardOtaWire.field(CardOtaWire.fields(packet.payload), 127, 4), 0)
      otaRequire(status == 100000L, "device:$status")
    }
    return packet
  }

  /**
   * Caps the whole session at 15 minutes, whatever the per-packet timeouts are.
   */
  suspend fun transfer() = withTimeout(15 * 60_000L) {
    update("prepare", 0)
    link.write(
      CardOtaWire.packet(
        1,
        CardOtaWire.tlv(1, firmware.version.toByteArray(Charsets.US_ASCII)) +
          CardOtaWire.tlv(2, byteArrayOf(0, 0)) +
          CardOtaWire.tlv(3, firmware.vram) +
          CardOtaWire.tlv(4, byteArrayOf(0)) +
          CardOtaWire.tlv(9, byteArrayOf(1))
      )
    )
    var packet = receive()
    otaRequire(packet.command == 1)
    var fields = CardOtaWire.fields(packet.payload)
    val prepared = CardOtaWire.u32(CardOtaWire.field(fields, 127, 4), 0)
    otaRequire(prepared == 100000L, "device:$prepared")
    // True only when field 9 is exactly one byte with its low bit set; a missing field gives
    // false.
    val requestedCrc = fields[9]?.also { otaRequire(it.size == 1) }?.get(0)?.toInt()?.and(1) == 1
    link.write(CardOtaWire.packet(2))

    packet = receive()
    otaRequire(packet.command == 2)
    fields = CardOtaWire.fields(packet.payload)
    waitMs = CardOtaWire.u16(CardOtaWire.field(fields, 1, 2), 0).toLong().coerceIn(2_000, 60_000)
    restartMs = CardOtaWire.u16(CardOtaWire.field(fields, 2, 2), 0).toLong().coerceIn(5_000, 60_000)
    val payloadSize = CardOtaWire.u16(CardOtaWire.field(fields, 3, 2), 0)
    otaRequire(payloadSize in 1..4096)
    val wireDelay = CardOtaWire.u16(CardOtaWire.field(fields, 4, 2), 0)
    otaRequire(wireDelay <= 5000)
    val compression = CardOtaWire.field(fields, 5, 1)[0].toInt()
    otaRequire(compression in 0..1)
    val useCrc = requestedCrc
    link.write(CardOtaWire.packet(9, CardOtaWire.tlv(1, byteArrayOf(1))))

    update("transfer", 0)
    var writtenMax = 0L
    while (true) {
      val burst = receive()
      when (burst.command) {
        3 -> {
          val request = CardOtaWire.fields(burst.payload)
          val offset = CardOtaWire.u32(CardOtaWire.field(request, 1, 4), 0)
          val size = CardOtaWire.u32(CardOtaWire.field(request, 2, 4), 0)
          val wantBitmap = request[3] ?: throw CardOtaFailure("protocol")
          otaRequire(size > 0 && offset + size <= firmware.bytes.size && wantBitmap.isNotEmpty())
          otaRequire(wantBitmap.size <= 32)
          val fullBurst = wantBitmap.size == 1 && wantBitmap[0].toInt() == 0
          // With size 1000 and payloadSize 256, (1000+255)/256 gives 4 chunks; a partial bitmap
          // also caps this at 8 chunks per bitmap byte.
          val total = ((size + payloadSize - 1) / payloadSize).let { if (fullBurst) it else minOf(it, wantBitmap.size * 8.toLong()) }
          otaRequire(total <= 256)
          // In compression mode 1, the request packet is echoed back before its chunks.
          if (compression == 1) link.write(CardOtaWire.packet(3, burst.payload))
          var sent = 0
          for (index in 0 until total.toInt()) {
            // A set bit skips the chunk; a single zero byte requests every chunk
            if (fullBurst || (wantBitmap[index / 8].toInt() and (1 shl index % 8)) == 0) {
              val start = (offset + index * payloadSize).toInt()
              // The last chunk is cut at the requested range, so with offset 0 and size 1000 the
              // chunk at 768 ends at 1000.
              val end = minOf(start + payloadSize, (offset + size).toInt())
              val chunk = firmware.bytes.copyOfRange(start, end)
              val commandBytes = if (useCrc) {
                val checksum = CRC32().also { it.update(chunk) }
                CardOtaWire.le(checksum.value, 4)
              } else ByteArray(0)
              // The leading byte counts only chunks actually sent in this burst, and total ≤ 256
              // keeps it within one byte; command 11 adds a 4-byte CRC32 before the data.
              link.write(
                CardOtaWire.packet(
                  if (useCrc) 11 else 4,
                  byteArrayOf((sent++).toByte()) + commandBytes + chunk
                )
              )
              if (wireDelay > 0) delay(wireDelay.toLong())
            }
          }
        }
        5 -> {
          val status = CardOtaWire.fields(burst.payload)
          CardOtaWire.field(status, 1, 4)
          val written = CardOtaWire.u32(CardOtaWire.field(status, 2, 4), 0)
          otaRequire(written <= firmware.bytes.size)
          // Later reports with a lower count never move progress backwards.
          writtenMax = maxOf(writtenMax, written)
          update("transfer", writtenMax)
        }
        6 -> {
          otaRequire(CardOtaWire.field(CardOtaWire.fields(burst.payload), 1, 1)[0].toInt() == 1, "invalid")
          deviceValidated = true
          update("reboot", firmware.bytes.size.toLong())
          link.write(CardOtaWire.packet(6))
          break
        }
        // These already passed the status check in receive.
        7 -> Unit
        else -> throw CardOtaFailure("protocol")
      }
    }
  }
}
