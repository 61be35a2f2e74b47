package cn.draridex.jiyi

import java.text.Normalizer

import org.json.JSONArray
import org.json.JSONObject

fun validTerm(value: String): Boolean =
    value.isNotBlank() && value.codePointCount(0, value.length) < 50 &&
        value.trim().split(Regex("\\s+")).size <= 5 &&
        value.none { it.code < 0x20 || it in "<>[]{}\\" }

fun previewTerms(text: String): TermPreview {
    val rows = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var index = 0
    // CSV-like split: separators are ignored inside quotes, and a doubled quote there is a literal quote
    while (index < text.length) {
        val char = text[index++]
        when {
            // Checked before the toggle below so a doubled quote inside quotes stays literal
            // instead of closing the field.
            char == '"' && quoted && index < text.length && text[index] == '"' -> {
                field.append('"'); index++
            }
            char == '"' -> quoted = !quoted
            !quoted && char in ",，\n\r;；" -> {
                rows += field.toString(); field.clear()
            }
            else -> field.append(char)
        }
    }
    rows += field.toString()
    val normalized = rows.map { Normalizer.normalize(it, Normalizer.Form.NFKC).trim() }.filter { it.isNotEmpty() }
    // An unterminated quote is reported as invalid and no term is accepted
    val invalid = normalized.filterNot(::validTerm) + if (quoted) listOf(field.toString()) else emptyList()
    val valid = normalized.filter(::validTerm).distinct()
    // Third value counts duplicate valid terms, fourth counts distinct terms past the 100 cap;
    // e.g. 130 distinct valid terms keep 100 and report 30.
    return TermPreview(if (quoted) emptyList() else valid.take(100), invalid, normalized.filter(::validTerm).size - valid.size, (valid.size - 100).coerceAtLeast(0))
}

/** The summary template, project and glossary terms a recording is processed with. */
data class RecordingRecipe(
    val templateId: String = SummaryTemplate.MEETING.id,
    val project: String = "",
    val terms: List<String> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("templateId", templateId)
        .put("project", project)
        .put("terms", JSONArray(terms))

    companion object {
        /** A null or partial object falls back to the defaults for what it lacks. */
        fun fromJson(json: JSONObject?): RecordingRecipe = RecordingRecipe(
            templateId = json?.optString("templateId").orEmpty().ifBlank { SummaryTemplate.MEETING.id },
            project = json?.optString("project").orEmpty(),
            terms = json?.optJSONArray("terms").toStringList(),
        )
    }
}
