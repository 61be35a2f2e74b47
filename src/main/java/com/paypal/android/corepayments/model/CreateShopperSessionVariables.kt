/*
 * Combines app-switch eligibility input and shopper-session input into one serializable object;
 * both fields are required.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShopperSessionVariables(
    val appSwitchEligibilityInput: CreateShopperSessionAppSwitchEligibilityInput,
    val shopperSessionInput: CreateShopperSessionShopperSessionInput
)
