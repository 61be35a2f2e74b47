/*
 * Serializable phone number; both fields lack defaults, so each must be present when decoding.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionPhone(
    val countryCode: String,
    val nationalNumber: String
)
