/*
 * Serializable shopper-session input with return and cancel app URLs, a nullable fallback scheme,
 * SDK version, and optional phone.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionShopperSessionInput(
    val returnAppUrl: String,
    val cancelAppUrl: String,
    val fallbackUrlScheme: String?,
    val sdkVersion: String,
    val phone: CreateShopperSessionPhone? = null
)
