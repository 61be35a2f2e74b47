/*
 * Turns byte and megabyte counts into locale-formatted size text that counts in powers of 1000,
 * not 1024. The composable wrappers read the first locale in the configuration and pass it to the
 * plain formatters. Each formatter picks a unit by threshold and hands the digits to one shared
 * helper. Negative input shows a dash instead of a number.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

@Composable
internal fun fileSizeText(bytes: Long): String {
    val locale = LocalConfiguration.current.locales[0]
    return formatFileSize(bytes, locale)
}

@Composable
internal fun storageCapacityText(bytes: Long): String {
    val locale = LocalConfiguration.current.locales[0]
    return formatStorageCapacity(bytes, locale)
}

@Composable
internal fun cardCapacityText(megabytes: Int): String {
    val locale = LocalConfiguration.current.locales[0]
    return formatCardCapacity(megabytes, locale)
}

internal fun formatFileSize(bytes: Long, locale: Locale = Locale.getDefault()): String = when {
    bytes < 0 -> "—"
    // The switch to MB comes at exactly 1,000,000 bytes, so 999,999 bytes rounds up and shows as
    // 1000.00 KB.
    bytes >= 1_000_000L -> decimalSize(bytes / 1_000_000.0, "MB", locale)
    else -> decimalSize(bytes / 1_000.0, "KB", locale)
}

internal fun formatStorageCapacity(bytes: Long, locale: Locale = Locale.getDefault()): String = when {
    bytes < 0 -> "—"
    bytes >= 1_000_000_000L -> decimalSize(bytes / 1_000_000_000.0, "GB", locale)
    else -> decimalSize(bytes / 1_000_000.0, "MB", locale)
}

internal fun formatCardCapacity(megabytes: Int, locale: Locale = Locale.getDefault()): String =
    formatStorageCapacity(if (megabytes < 0) -1L else megabytes * 1_000_000L, locale)

private fun decimalSize(value: Double, unit: String, locale: Locale): String {
    // Tiny nonzero values get a third fraction digit, so 5 bytes reads 0.005 KB rather than
    // rounding to 0.01 KB; zero still prints 0.00.
    val maximumDigits = if (value > 0.0 && value < 0.01) 3 else 2
    return NumberFormat.getNumberInstance(locale).apply {
        isGroupingUsed = false
        minimumFractionDigits = 2
        maximumFractionDigits = maximumDigits
        roundingMode = RoundingMode.HALF_UP
    }.format(value) + " $unit"
}
