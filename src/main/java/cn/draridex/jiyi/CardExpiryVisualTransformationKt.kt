/*
 * Turns raw card text into digit strings and formats four expiry digits with a slash.
 */
@file:JvmName("CardExpiryVisualTransformationKt")

package cn.draridex.jiyi

fun cardDigits(input: String): String = input.mapNotNull { it.digitToIntOrNull() }.joinToString("")

/**
 * With six digits, the first two and last two are kept, so 122030 becomes 1230.
 */
fun expiryDigits(input: String): String = cardDigits(input).let { if (it.length == 6) it.take(2) + it.takeLast(2) else it.take(4) }

fun formattedCardExpiry(digits: String) = if (digits.length == 4) "${digits.take(2)}/${digits.takeLast(2)}" else digits
