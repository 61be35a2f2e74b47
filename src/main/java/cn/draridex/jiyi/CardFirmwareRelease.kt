/*
 * Describes one card firmware release, decides whether it should be offered, and turns catalog
 * JSON into validated releases. parse rejects malformed entries through otaRequire, and firmware
 * checks downloaded bytes before returning a CardFirmware that carries this release's identity.
 */
package cn.draridex.jiyi

import com.google.gson.JsonParser

data class CardFirmwareRelease(val model: String, val releaseCode: Long, val deviceVersion: String, val packageVersion: String, val sourceSha256: String, val otaSha256: String, val sizeBytes: Int, val url: String) {
  val identity: CardFirmwareIdentity get() = CardFirmwareIdentity(model, sourceSha256, otaSha256, packageVersion, deviceVersion,"$otaSha256.bin")
  /**
   * Offered when the device version is older, or when it is equal, the installed code is not newer
   * and the installed hash differs from otaSha256.
   */
  fun available(currentVersion: String, installedCode: Long = 0, installedHash: String = "") =
      compareVersions(currentVersion, deviceVersion).let {
        it < 0 || it == 0 && installedCode <= releaseCode && installedHash != otaSha256
      }
  fun firmware(bytes: ByteArray): CardFirmware {
    // Size and SHA-256 are checked before parsing, and the parsed version must match
    // packageVersion.
    otaRequire(bytes.size == sizeBytes && CardFirmwareCatalog.sha256(bytes) == otaSha256, "file")
    return CardFirmware.parse("$model-$packageVersion.bin", bytes).also { otaRequire(it.version == packageVersion, "file") }
        .copy(identity = identity)
  }
  companion object {
    val BASE: String get() = AppRegionConfig.cardFirmwareBaseUrl
    val CATALOG: String get() = "${BASE}catalog.json"
    /**
     * Returns the first nonzero part comparison; zip stops at the shorter list, so any extra
     * trailing parts are ignored.
     */
    fun compareVersions(left: String, right: String): Int {
      fun parts(value: String) = value.also { otaRequire(Regex("").matches(it), "version") }
          .split(*charArrayOf()).map(String::toInt)
      return parts(left.trim(*charArrayOf())).zip(parts(right)).map { (a, b) -> a.compareTo(b) }.firstOrNull { it != 0 } ?: 0
    }
    fun parse(bytes: ByteArray, base: String = BASE): List<CardFirmwareRelease> {
      // Input is capped at 64 KiB before JSON parsing, and only schemaVersion 1 is accepted.
      otaRequire(bytes.size in 1..65_536, "file")
      val root = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
      otaRequire(root["schemaVersion"].asInt == 1, "file")
      val seen = mutableSetOf<String>()
      return root.getAsJsonArray("releases").map { item ->
        item.asJsonObject.run {
          fun string(name: String) = get(name).asString
          CardFirmwareRelease(string("model"), get("releaseCode").asLong, string("deviceVersion"), string("packageVersion"),
              string("sourceSha256"), string(""), get("sizeBytes").asInt, string("url"))
        }.also { release ->
          otaRequire(release.model in setOf("","") && seen.add(release.model), "model")
          // Release codes must stay below 2^53
          otaRequire(release.releaseCode in 1..0x1fffffffffffffL && release.sizeBytes in 1024..33_554_432, "file")
          // Called only for the format check inside parts; the result is discarded.
          compareVersions(release.deviceVersion, release.deviceVersion)
          otaRequire(Regex("").matches(release.packageVersion), "file")
          otaRequire(listOf(release.otaSha256, release.sourceSha256).all { Regex("").matches(it) }, "file")
          // The URL must equal the given base plus the OTA hash and ".bin".
          otaRequire(release.url == base + "${release.otaSha256}.bin", "file")
        }
      }
    }
  }
}
