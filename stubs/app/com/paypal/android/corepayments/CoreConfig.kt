/*
 * Stand-in for PayPal's corepayments module (PayPal Mobile SDK v3), which is not served here.
 * Only what PayPalCardActivity calls. Written for this build, not taken from PayPal's code.
 */
package com.paypal.android.corepayments

/** The merchant's client id and merchant id, and which PayPal environment they belong to. */
class CoreConfig(val clientId: String, val merchantId: String, val environment: CoreEnvironment)

enum class CoreEnvironment { SANDBOX, LIVE }

/** A billing address; only the country is asked for. */
class Address(val countryCode: String)

/** An error reported by the card client. */
class PayPalSDKError(message: String) : Exception(message)
