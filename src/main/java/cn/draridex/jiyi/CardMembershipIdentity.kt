/*
 * Data class equality over all fields decides whether an in-flight check is still current.
 */
package cn.draridex.jiyi

data class CardMembershipIdentity(
    val owner: String,
    val session: String,
    val address: String,
    val connection: Long,
    val observedSerial: String,
)
