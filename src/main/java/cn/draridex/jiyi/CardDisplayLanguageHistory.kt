/*
 * Remembers, per owner and card serial, which display language was last accepted and whether the
 * user chose it or took a suggestion. Values are kept as text in the form id:manual or
 * id:suggestion through the injected read and write functions. The Context constructor backs these
 * with private SharedPreferences and commits synchronously.
 */
package cn.draridex.jiyi

import android.content.Context

class CardDisplayLanguageHistory(
    private val read: (owner: String, serial: String) -> String?,
    private val write: (owner: String, serial: String, value: String?) -> Boolean,
) {
    constructor(context: Context) : this(
        read = { owner, serial -> context.getSharedPreferences(owner, Context.MODE_PRIVATE).getString(serial, null) },
        write = { owner, serial, value -> context.getSharedPreferences(owner, Context.MODE_PRIVATE).edit().putString(serial, value).commit() },
    )

    fun last(owner: String, serial: String): CardLanguageRecord? {
        if (serial.isBlank()) return null
        val stored = runCatching { read(owner, serial) }.getOrNull() ?: return null
        val parts = stored.split(':')
        if (parts.size != 2) return null
        // Unparsable ids, ids outside CardDisplayLanguages.tags and unknown kinds all read as no
        // record.
        val id = parts[0].toIntOrNull()?.takeIf { it in CardDisplayLanguages.tags.indices } ?: return null
        return when (parts[1]) {
            "manual" -> CardLanguageRecord(id, true)
            "suggestion" -> CardLanguageRecord(id, false)
            else -> null
        }
    }

    fun accepted(owner: String, serial: String, id: Int, manual: Boolean, accepted: Boolean): Boolean {
        if (!accepted || serial.isBlank() || id !in CardDisplayLanguages.tags.indices) return false
        // A suggestion is stored only when no valid record exists yet, while a manual choice
        // always overwrites.
        if (!manual && last(owner, serial) != null) return false
        val previous = runCatching { read(owner, serial) }.getOrNull()
        val successful = runCatching { write(owner, serial, "$id:${if (manual) "manual" else "suggestion"}") }.getOrDefault(false)
        // If the write fails or throws, the raw value read just before is written back.
        if (!successful) runCatching { write(owner, serial, previous) }
        return successful
    }
}
