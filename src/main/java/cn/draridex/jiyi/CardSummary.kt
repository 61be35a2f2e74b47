/*
 * Immutable snapshot of a card's identity, battery, storage in megabytes and codec; profile, model
 * and version have defaults.
 */
package cn.draridex.jiyi

data class CardSummary(
    val name: String,
    val address: String,
    val battery: Int,
    val charging: Boolean,
    val freeMb: Int,
    val totalMb: Int,
    val codec: String,
    val updatedAt: Long,
    val profile: CardAudioProfile? = null,
    val model: String = "",
    val version: String = ""
)
