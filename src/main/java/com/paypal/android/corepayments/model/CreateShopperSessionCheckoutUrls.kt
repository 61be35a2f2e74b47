/*
 * Serializable holder of two optional URL strings, each defaulting to null when missing.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionCheckoutUrls(
    val redirectURL: String? = null,
    val checkoutFallbackUrl: String? = null
)
