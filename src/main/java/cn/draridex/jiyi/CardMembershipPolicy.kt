/*
 * Immutable data class whose equality and copy come from its five properties.
 */
package cn.draridex.jiyi

data class CardMembershipPolicy(
    val model: String,
    val plan: String,
    val days: Int,
    val version: Int,
)
