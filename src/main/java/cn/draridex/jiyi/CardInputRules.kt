/*
 * Validates card entry fields: a Visa or Mastercard number with a Luhn check, an MM/YY expiry, a
 * three-digit security code and a billing country. cardInputIssue returns the first failing field
 * in that order, or null when all pass.
 */
package cn.draridex.jiyi

import java.time.YearMonth
import java.util.Locale

internal fun supportedCardNumber(value: String): Boolean {
    val digits = value.filter(Char::isDigit)
    // Only digits and spaces are accepted; spaces are dropped before the 13–19 digit check, so
    // "4111 1111 1111 1111" counts 16.
    if (value.any { it !in '0'..'9' && it != ' ' } || digits.length !in 13..19) {
        return false
    }
    val visa = digits.startsWith("4") && listOf(13, 16, 19).contains(digits.length)
    val prefix = digits.take(2).toIntOrNull() ?: 0
    val fourPrefix = digits.take(4).toIntOrNull() ?: 0
    // Mastercard needs 16 digits with a 51–55 or 2221–2720 prefix.
    val masterCard = digits.length == 16 && (prefix in 51..55 || fourPrefix in 2221..2720)
    if (!visa && !masterCard) {
        return false
    }
    // Luhn checksum
    val sum = digits.reversed().mapIndexed { index, c ->
        (c.digitToInt() * if (index % 2 == 1) 2 else 1).let { if (it > 9) it - 9 else it }
    }.sum()
    // For 4111111111111111 the doubled digits give 8+14 and the rest 8, so 30 passes.
    return sum % 10 == 0
}

internal fun cardExpiry(value: String): Pair<String, String>? {
    if (!Regex("[0-9]{2}/[0-9]{2}").matches(value)) {
        return null
    }
    val month = value.take(2).toInt()
    if (month !in 1..12) {
        return null
    }
    // Two-digit years map into 2000–2099, so "07/30" is July 2030.
    val year = 2000 + value.takeLast(2).toInt()
    val current = YearMonth.now()
    val card = YearMonth.of(year, month)
    // The current month still passes; earlier months and years beyond current plus 25 fail.
    if (card < current || year > current.year + 25) {
        return null
    }
    return "%02d".format(Locale.ROOT, month) to year.toString()
}

internal fun validCardCountry(value: String): Boolean = value in paypalBillingCountryCodes

internal fun cardInputIssue(
    number: String,
    expiry: String,
    cvv: String,
    country: String,
): CardInputIssue? = when {
    !supportedCardNumber(number) -> CardInputIssue.NUMBER
    cardExpiry(expiry) == null -> CardInputIssue.EXPIRY
    // Exactly three digits; four-digit codes fail here.
    !Regex("[0-9]{3}").matches(cvv) -> CardInputIssue.SECURITY_CODE
    !validCardCountry(country) -> CardInputIssue.COUNTRY
    else -> null
}

internal fun validCardInput(number: String, expiry: String, cvv: String, country: String): Boolean =
    cardInputIssue(number, expiry, cvv, country) == null
