/*
 * Pairs a suggested language id with a fallback flag.
 */
package cn.draridex.jiyi

data class CardLanguageSuggestion(
    val id: Int,
    val fallback: Boolean,
)
