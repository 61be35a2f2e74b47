/*
 * Pins a file to an expected byte length and SHA-256 digest, read from the JSON keys sizeBytes and
 * sha256, and checks a file against the pin by streaming it through the digest.
 */
package cn.draridex.jiyi

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

data class VoiceprintPin(val bytes: Long, val sha256: String) {
    constructor(json: JSONObject) : this(
        bytes = json.getLong("sizeBytes"),
        sha256 = json.getString("sha256")
    )

    fun matches(file: File): Boolean {
        if (!file.isFile || file.length() != bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // The digest becomes lowercase two-digit hex, so an uppercase pin string never matches.
        return digest.digest().joinToString("") { "%02x".format(it) } == sha256
    }
}
