/*
 * Exception carrying a reason code that the controller publishes as its failure reason.
 */
package cn.draridex.jiyi

internal class CardMembershipFailure(
    val reason: String,
) : Exception(reason)
