/*
 * Builds a JSON AIGC label and embeds it into PNG bytes as a tEXt chunk with the keyword AIGC.
 * aigcMetadata fills one id into both the producer and propagator fields. labelAiPng copies the
 * header, then walks the chunks in order. It drops any earlier AIGC text chunk, inserts the new
 * chunk once before the first IDAT or IEND, and requires the data to end exactly after IEND.
 */
package cn.draridex.jiyi

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import org.json.JSONObject

private const val AIGC_SERVICE_NAME = "Example Producer Ltd"

/**
 * The default id is a random UUID with its hyphens removed, 32 hex characters.
 */
fun aigcMetadata(id: String = UUID.randomUUID().toString().replace("-", "")): String = JSONObject()
    .put(
        "AIGC",
        JSONObject()
            .put("Label", "1")
            .put("ContentProducer", AIGC_SERVICE_NAME)
            .put("ProduceID", id)
            .put("ReservedCode1", "")
            .put("ContentPropagator", AIGC_SERVICE_NAME)
            .put("PropagateID", id)
            .put("ReservedCode2", "")
    )
    .toString()

fun labelAiPng(png: ByteArray, metadata: String = aigcMetadata()): ByteArray {
    // 20 bytes is the 8-byte header plus one 12-byte chunk frame made of length, type and CRC.
    require(png.size >= 20 && png.copyOfRange(0, 8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)))
    val escaped = metadata.map { if (it.code in 32..126) it.toString() else String.format("\\u%04x", it.code) }.joinToString("")
    val chunkData = "AIGC\u0000$escaped".toByteArray(Charsets.ISO_8859_1)
    val chunkType = "tEXt".toByteArray(Charsets.US_ASCII)
    val output = ByteArrayOutputStream(png.size + chunkData.size + 12)
    output.write(png, 0, 8)
    // 已有的 AIGC 文本块会被丢弃，新块插在第一个 IDAT 或 IEND 之前。
    var index = 8
    var inserted = false
    while (index + 12 <= png.size) {
        val length = ByteBuffer.wrap(png, index, 4).int
        // Rejects negative lengths and chunks that would run past the array once the 12 framing
        // bytes are counted.
        require(length in 0..(png.size - index - 12)) { "Invalid PNG chunk" }
        val type = String(png, index + 4, 4, Charsets.US_ASCII)
        // Matches text chunks of any kind whose keyword is AIGC, so labeling twice replaces the
        // chunk instead of duplicating it.
        val isOldAigc = type in setOf("tEXt", "iTXt", "zTXt") && length >= 5 && String(png, index + 8, 5, Charsets.ISO_8859_1) == "AIGC\u0000"
        if (!inserted && (type == "IDAT" || type == "IEND")) {
            output.write(ByteBuffer.allocate(4).putInt(chunkData.size).array())
            output.write(chunkType)
            output.write(chunkData)
            val crc = CRC32()
            crc.update(chunkType)
            crc.update(chunkData)
            // The CRC covers type and data but not length; toInt keeps the low 32 bits of the
            // unsigned value.
            output.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
            inserted = true
        }
        if (!isOldAigc) output.write(png, index, length + 12)
        index += 12 + length
        if (type == "IEND") break
    }
    // Fails if no IDAT or IEND was reached, or if bytes remain after IEND.
    require(inserted && index == png.size) { "Invalid PNG ending" }
    return output.toByteArray()
}
