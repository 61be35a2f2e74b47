/*
 * Immutable verification form state; contact and code start empty, retryAt zero.
 */
package cn.draridex.jiyi

internal data class ContactVerificationDraft(
    val contact: String = "",
    val code: String = "",
    val retryAt: Long = 0L
)
