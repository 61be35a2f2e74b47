/*
 * Builds billing countries from the JDK's ISO country codes, naming each in a given locale and in
 * English, sorted by that locale's collation. Filtering prefers exact code or name matches and
 * falls back to substring matches only when none exist.
 */
package cn.draridex.jiyi

import java.text.Collator
import java.util.Locale

// China is listed under the billing code "C2" instead of its ISO code.
val paypalBillingCountryCodes: Set<String> = Locale.getISOCountries()
    .map { if (it == "CN") "C2" else it }
    .toSet()

fun paypalBillingCountries(locale: Locale): List<BillingCountry> {
    val collator = Collator.getInstance(locale)
    return paypalBillingCountryCodes.map { code ->
        val iso = if (code == "C2") "CN" else code
        val displayLocale = Locale("", iso)
        BillingCountry(
            code = code,
            name = displayLocale.getDisplayCountry(locale),
            english = displayLocale.getDisplayCountry(Locale.ENGLISH)
        )
    }.sortedWith { left, right -> collator.compare(left.name, right.name) }
}

fun filterBillingCountries(
    countries: List<BillingCountry>,
    query: String
): List<BillingCountry> {
    val value = query.trim()
    if (value.isBlank()) return countries
    // Exact matches win here, and typing "CN" also selects the C2 entry.
    val codeMatches = countries.filter { country ->
        country.code.equals(value, ignoreCase = true) ||
            country.code == "C2" && value.equals("CN", ignoreCase = true) ||
            country.name.equals(value, ignoreCase = true) ||
            country.english.equals(value, ignoreCase = true)
    }
    // For example, "de" matches the code DE exactly, so the substring pass, which would also catch
    // "Sweden", is skipped.
    if (codeMatches.isNotEmpty()) return codeMatches
    return countries.filter { country ->
        country.name.contains(value, ignoreCase = true) ||
            country.english.contains(value, ignoreCase = true)
    }
}
