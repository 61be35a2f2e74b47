/*
 * Holds a Card audio format and its storage rate, and converts it to and from JSON. json and read
 * use the same keys, with storageBytesPerSecond stored under storageRate, so read accepts what
 * json writes.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class CardAudioProfile(
    val bitrate: Int,
    val storageBytesPerSecond: Double,
    val sampleRate: Int,
    val channels: Int,
    val constant: Boolean,
    val sourceName: String,
) {
    fun json(): JSONObject = JSONObject()
        .put("bitrate", bitrate)
        .put("storageRate", storageBytesPerSecond)
        .put("sampleRate", sampleRate)
        .put("channels", channels)
        .put("constant", constant)
        .put("sourceName", sourceName)

    companion object {
        // A null object, a missing key or an unconvertible value yields null instead of throwing.
        fun read(json: JSONObject?): CardAudioProfile? = json?.runCatching {
            CardAudioProfile(
                bitrate = getInt("bitrate"),
                storageBytesPerSecond = getDouble("storageRate"),
                sampleRate = getInt("sampleRate"),
                channels = getInt("channels"),
                constant = getBoolean("constant"),
                sourceName = getString("sourceName"),
            )
        }?.getOrNull()
    }
}
