/*
 * Pairs a language id with whether it was chosen manually.
 */
package cn.draridex.jiyi

data class CardLanguageRecord(
    val id: Int,
    val manual: Boolean,
)
