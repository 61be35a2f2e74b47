/*
 * Compose visual transformation that draws up to four typed expiry digits inside a hint string.
 * Month digits replace hint positions 0-1 and year digits positions 5-6. Characters not backed by
 * a typed digit are greyed, and an offset mapping moves the cursor between raw digits and
 * displayed text.
 */
package cn.draridex.jiyi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class CardExpiryVisualTransformation(
    private val formatHint: String,
    private val hintColor: Color = Color.Gray,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Digits past the fourth are ignored. The hint needs at least seven characters once a year
        // digit is typed, because that digit is written at position 5 or 6.
        val trimmed = text.text.take(4)
        val digits = formatHint.toCharArray()
        // Month digits fill hint positions 0-1, year digits positions 5-6
        trimmed.forEachIndexed { index, digit -> digits[if (index < 2) index else index + 3] = digit }
        val formatted = String(digits)
        val annotated = buildAnnotatedString {
            append(formatted)
            (formatted.indices).forEach { index ->
                val digitIndex = when (index) {
                    0, 1 -> index
                    5, 6 -> index - 3
                    else -> -1
                }
                // Positions 2-4 map to -1, so that part of the hint always stays grey. A digit
                // position stays grey until its digit is typed.
                if (digitIndex !in trimmed.indices) {
                    addStyle(SpanStyle(color = hintColor), index, index + 1)
                }
            }
        }
        val mapping = object : OffsetMapping {
            // For example, with three digits typed, offset 3 maps to 6, skipping the three hint
            // characters between month and year.
            override fun originalToTransformed(offset: Int): Int =
                if (offset >= 2) offset + 3 else offset

            override fun transformedToOriginal(offset: Int): Int =
                when {
                    offset <= 2 -> offset
                    // Offsets inside the gap snap back to the end of the month.
                    offset < 5 -> 2
                    else -> offset - 3
                }.coerceIn(0, trimmed.length)
        }
        return TransformedText(annotated, mapping)
    }
}
