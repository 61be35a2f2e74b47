/*
 * Serializable response body whose external field stays null when the decoded payload omits it.
 */
package com.paypal.android.corepayments.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateShopperSessionGraphQLResponse(
    val external: CreateShopperSessionExternalData? = null
)
