/*
 * Works out how many bytes of a partly downloaded recording can be kept, reading the file head to
 * learn its framing unit size.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.UnitFramer
import java.io.File
import java.io.FileInputStream

// Trims the usable length down to a whole number of framing units.
fun cardCheckpointLength(file: File, maximum: Long): Long {
  if (!file.isFile || maximum <= 0) return 0
  val available = minOf(file.length(), maximum)
  // Fewer than 12 usable bytes count as no checkpoint at all.
  if (available < 12L) return 0
  val header = ByteArray(minOf(available, 256L).toInt())
  FileInputStream(file).use { stream ->
    var read = 0
    while (read < header.size) {
      val count = stream.read(header, read, header.size - read)
      // A short read throws instead of inspecting a partial header.
      if (count <= 0) error("Incomplete recording checkpoint")
      read += count
    }
  }
  // A negative payload length means no recognised frame, so the unit falls to one byte and nothing
  // is trimmed; for example, 1000 available bytes with a 64-byte unit give 960.
  val size = if (UnitFramer.payloadLength(header, 0) < 0) 1 else UnitFramer.detectUnitSize(header, 0, header.size)
  return available - available % size
}
