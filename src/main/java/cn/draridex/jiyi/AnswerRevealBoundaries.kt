/*
 * Moves a requested reveal length back to a point that splits neither a grapheme cluster nor a
 * citation marker. Citation ranges are found once, when the object is built.
 */
package cn.draridex.jiyi

import java.text.BreakIterator
import java.util.Locale

class AnswerRevealBoundaries(private val text: String) {
    private val characters = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(this@AnswerRevealBoundaries.text) }
    private val citations = ChatCitationPattern.findAll(text).map { it.range }.toList()

    fun end(requested: Int): Int {
        if (requested >= text.length) return text.length
        if (requested <= 0) return 0
        val boundary = if (characters.isBoundary(requested)) requested else characters.preceding(requested)
        // Never cut inside a citation marker; stop before it instead.
        return citations.firstOrNull { boundary > it.first && boundary <= it.last }?.first
            ?: boundary.coerceAtLeast(0)
    }
}
