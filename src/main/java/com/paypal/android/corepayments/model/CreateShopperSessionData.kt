/*
 * Serializable wrapper around two optional nested responses; each defaults to null, so either may
 * be missing when decoding.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionData(
    val appSwitchEligibilityResponse: CreateShopperSessionAppSwitchData? = null,
    val shopperSessionResponse: CreateShopperSessionSessionData? = null
)
