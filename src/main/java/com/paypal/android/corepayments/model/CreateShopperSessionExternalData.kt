/*
 * Serializable holder for an optional shopper session payload, which is null when the field is
 * absent.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionExternalData(
    val createShopperSessionWithAppSwitchEligibility: CreateShopperSessionData? = null,
)
