/*
 * Keeps the user's saved recording cards in SharedPreferences as one JSON object that maps each
 * address to its name under "saved-cards", with the selected card's address and name kept under
 * separate keys. The constructor loads that JSON into an insertion-ordered map. Every remember or
 * remove rewrites the whole JSON from that map.
 */
package cn.draridex.jiyi

import android.content.SharedPreferences
import org.json.JSONObject

internal class SavedRecordingCards(private val prefs: SharedPreferences) {
    private val devices = linkedMapOf<String, CardDevice>()

    init {
        // A malformed JSON string is swallowed, so the map keeps only the entries read before the
        // failure.
        runCatching {
            val saved = JSONObject(prefs.getString("saved-cards", "{}").orEmpty())
            saved.keys().forEach { address -> devices[address] = CardDevice(saved.getString(address), address, 0) }
        }
        // A selected card missing from the JSON is still listed, but only in memory until the next
        // write.
        selected()?.let { selected -> devices.putIfAbsent(selected.address, selected) }
    }

    fun all(): List<CardDevice> = devices.values.toList()

    /**
     * Returns copies, so a stored non-blank "serial:<address>" and the summary model never change
     * the saved map.
     */
    fun displayDevices(): List<CardDevice> = all().map { device ->
        val summary = readCardSummary(prefs, device.address)
        device.copy(
            serial = prefs.getString("serial:${device.address}", null)?.takeIf { it.isNotBlank() } ?: device.serial,
            model = cardListModel(summary?.model.orEmpty())
        )
    }

    fun selected(): CardDevice? = prefs.getString("address", null)
        ?.takeIf { it.isNotBlank() }
        ?.let { address -> devices[address] ?: CardDevice(prefs.getString("name", "").orEmpty(), address, 0) }

    fun remember(device: CardDevice, select: Boolean) {
        devices[device.address] = device.copy(device.name, device.address, 0)
        prefs.edit()
            .putString("saved-cards", encode())
            .apply { if (select) putString("address", device.address).putString("name", device.name) }
            .apply()
    }

    fun remove(address: String) {
        val removingSelected = selected()?.address == address
        devices.remove(address)
        prefs.edit()
            .putString("saved-cards", encode())
            .apply { if (removingSelected) remove("address").remove("name") }
            .apply()
    }

    fun clearSelection() {
        prefs.edit().remove("address").remove("name").apply()
    }

    /**
     * Only names are persisted, and addresses become the keys.
     */
    private fun encode() = JSONObject(devices.mapValues { (_, device) -> device.name })
        .toString()
}
