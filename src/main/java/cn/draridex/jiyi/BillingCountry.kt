/*
 * Holds one billing country as a code, a display name and an English name.
 */
package cn.draridex.jiyi

data class BillingCountry(
    val code: String,
    val name: String,
    val english: String,
)
