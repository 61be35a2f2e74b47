/*
 * Decides whether text matches any loaded rule pattern, excusing matches that nearby context marks
 * as reporting.
 */
package cn.draridex.jiyi

import java.text.Normalizer
import java.util.Locale
import kotlin.ranges.IntRange
import kotlin.text.Regex
import org.json.JSONObject

class SavedContentRules(json: JSONObject) {
    private val patterns = json.getJSONArray("rules")
        .toObjectList { Regex(it.getString("pattern")) }
    private val reportingBefore = Regex(json.getString("reportingBefore"))
    private val reportingAfter = Regex(json.getString("reportingAfter"))
    private val promotionAfter = Regex(json.getString("promotionAfter"))
    private val sentenceBoundary = Regex("[\\r\\n。!?;\\u2028\\u2029]+")
    private val nonText = Regex("[^\\p{L}\\p{N}]")
    private val contextLength = json.getInt("contextLength")

    fun rejects(value: String): Boolean {
        // NFKC folds compatibility forms such as full-width letters, and lowercasing lets patterns
        // match regardless of case.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        return normalized.splitToSequence(sentenceBoundary).any { sentence ->
            val compact = sentence.replace(nonText, "")
            compact.isNotEmpty() && patterns.any { pattern ->
                pattern.findAll(compact).any { !it.range.isReportedMatch(compact) }
            }
        }
    }

    // A match is only reported when nearby context marks it so and no promotion follows it.
    private fun IntRange.isReportedMatch(text: String): Boolean {
        // Each window holds up to contextLength characters and is clipped at the text ends: with
        // contextLength 4 and a match at 2..3 in a 10-character text, before covers 0..1 and after
        // covers 4..7.
        val before = text.substring((first - contextLength).coerceAtLeast(0), first)
        val after = text.substring((last + 1), (last + 1 + contextLength).coerceAtMost(text.length))
        return !promotionAfter.containsMatchIn(after) &&
            (reportingBefore.containsMatchIn(before) || reportingAfter.containsMatchIn(after))
    }
}
