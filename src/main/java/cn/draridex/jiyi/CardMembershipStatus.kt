/*
 * Holds one parsed membership reply, with timestamps null when absent and availability flags false
 * by default.
 */
package cn.draridex.jiyi

data class CardMembershipStatus(
    val sn: String,
    val model: String?,
    val policy: CardMembershipPolicy?,
    val activation: String,
    val gift: String,
    val activatedAt: Long? = null,
    val claimedAt: Long? = null,
    val expiresAt: Long? = null,
    val activationAvailable: Boolean = false,
    val giftAvailable: Boolean = false
)
