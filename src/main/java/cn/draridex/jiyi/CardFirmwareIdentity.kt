/*
 * Holds one firmware build's metadata and matches a reported model name against it.
 */
package cn.draridex.jiyi

import java.util.Locale

data class CardFirmwareIdentity(
    val model: String,
    val sourceSha256: String,
    val otaSha256: String,
    val packageVersion: String,
    val deviceVersion: String,
    val asset: String,
) {
    fun matches(actual: String): Boolean = modelKey(actual) == modelKey(model)

    private fun modelKey(value: String): String =
        value.trim('\u0000', ' ').uppercase(Locale.ROOT)
}
