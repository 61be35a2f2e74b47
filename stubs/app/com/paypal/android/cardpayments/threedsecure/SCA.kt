/*
 * Stand-in for PayPal's cardpayments module (PayPal Mobile SDK v3), which is not served here.
 * Only what PayPalCardActivity calls. Written for this build, not taken from PayPal's code.
 */
package com.paypal.android.cardpayments.threedsecure

/** When 3-D Secure is asked for: only when the card issuer requires it. */
enum class SCA { SCA_WHEN_REQUIRED }
