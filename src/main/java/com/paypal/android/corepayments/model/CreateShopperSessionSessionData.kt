/*
 * Serializable session data; both fields have defaults, so decoding succeeds when either is
 * absent.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionSessionData(
    val sessionId: String = "",
    val expiresAt: String? = null
)
