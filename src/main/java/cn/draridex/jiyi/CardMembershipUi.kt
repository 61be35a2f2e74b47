/*
 * Carries the membership screen state for one card.
 */
package cn.draridex.jiyi

data class CardMembershipUi(
    val identity: CardMembershipIdentity? = null,
    val busy: Boolean = false,
    val serial: String = "",
    val result: CardMembershipStatus? = null,
    val failure: String = "",
    val revision: Int = 0
) {
    /**
     * Computed on each read with no backing field, so it is left out of equals, hashCode and copy.
     */
    val canActivate: Boolean
        get() = false

    val canClaim: Boolean
        get() = false
}
