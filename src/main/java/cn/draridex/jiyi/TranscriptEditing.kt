/*
 * Finds speaker labels such as a speaker word plus a name and a colon at the start of a line,
 * renames speakers, replaces and counts meeting terms, and keeps timed segments in step with a
 * hand-edited transcript. withTranscriptEdit reduces the edit to one changed range and maps each
 * segment to its place in the transcript with transcriptSpeechSpans. Only the one segment that
 * wholly holds that range is rewritten. Any other edit keeps the old segments.
 */
package cn.draridex.jiyi

private const val LEGACY_SPEAKER_WORDS =
    "说话人|说话者|說話人|說話者|话者|話者|speaker|화자|hablante|intervenant|sprecher|" +
        "falante|pembicara|ผู้พูด|người nói|penutur|Ræðumaður|Спикер|спикер|Говорящий|говорящий"

/**
 * Sorting longest first makes the alternation try longer words before their prefixes, and escaping
 * makes every word match literally.
 */
val speakerWordPattern: String =
    LEGACY_SPEAKER_WORDS.split('|')
        .plus(localizedSpeakerWords)
        .distinct()
        .sortedByDescending { it.length }
        .joinToString("|") { Regex.escape(it) }
/**
 * Group 1 takes the word and name without indentation or trailing blanks; m anchors ^ at each
 * line, and ASCII or full-width colons both end a label.
 */
val speakerLabelPattern =
    Regex("""(?miu)^[\t ]*((?:$speakerWordPattern)[\t ]*[\p{L}\p{M}\p{N}_-][\p{L}\p{M}\p{N}\t .·'_-]*?)[\t ]*[:：]""")

internal fun speakerIdentity(label: String): String =
    label.lowercase().replace(Regex("\\s+"), "")

/**
 * Labels keep first-seen order; "Speaker 1" and "speaker1" share one key, as in speakerIdentity,
 * so only the first is kept.
 */
fun speakerLabels(text: String): List<String> =
    speakerLabelPattern.findAll(text).map { it.groupValues[1].trim() }
        .distinctBy { it.lowercase().replace(Regex("\\s+"), "") }
        .toList()

/**
 * The labels of a result are the ones its transcript holds, in first-seen order.
 */
fun speakerLabels(result: RecordingResult): List<String> = speakerLabels(result.transcript)

/**
 * Group 2 is the name after the speaker word, for example "Ann" in "Speaker Ann" or "1" in
 * "说话人1"; a label without a speaker word and a name gives null.
 */
private val speakerReferencePattern =
    Regex("""(?iu)^[\t ]*($speakerWordPattern)[\t ]*([\p{L}\p{M}\p{N}_-][\p{L}\p{M}\p{N}\t .·'_-]*?)[\t ]*$""")

fun referenceName(label: String): String? =
    speakerReferencePattern.matchEntire(label)?.groupValues?.get(2)?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Names compare without case and blanks, so "Ann Lee" and "annlee" are one person.
 */
fun nameIdentity(name: String): String = speakerIdentity(name)

/**
 * Two labels refer to the same speaker when their names share an identity, whatever speaker word
 * they use: "Speaker 1" and "说话人1" are one speaker.
 */
fun speakerReferenceIdentity(label: String): String? = referenceName(label)?.let(::nameIdentity)

fun renameSpeaker(result: RecordingResult, old: String, name: String): RecordingResult =
    speakerRename(result, old, name).apply(result)

fun replaceMeetingTerm(result: RecordingResult, old: String, replacement: String): RecordingResult {
    require(old.isNotBlank())
    return mapMeetingText(result) { it.replace(old, replacement) }
}

fun RecordingResult.withTranscriptEdit(value: String): RecordingResult {
    if (value == transcript) return this
    if (segments.isEmpty()) return copy(transcript = value)

    // For "ab cd" to "ab xd": prefix 3, suffix 1, so oldEnd is 4 and the replacement is "x".
    val start = transcript.commonPrefixWith(value).length
    val oldRemainder = transcript.substring(start)
    val newRemainder = value.substring(start)
    // The suffix is taken from the remainders so it never overlaps the prefix, as when "aa"
    // becomes "aaa".
    val suffixLength = oldRemainder.commonSuffixWith(newRemainder).length
    val oldEnd = transcript.length - suffixLength
    val replacement = value.substring(start, value.length - suffixLength)
    val spans = transcriptSpeechSpans(transcript, segments) ?: return copy(transcript = value)
    // A pure insertion may touch a span's end; other edits must overlap it, and zero or several
    // matches return null.
    val target = spans.withIndex().singleOrNull { (_, every) ->
        if (start == oldEnd) start in every.first..every.last + 1
        else start < every.last + 1 && oldEnd > every.first
    } ?: return copy(transcript = value, segments = segments)
    val span = target.value
    // The edit must not reach into a label or into text between segments.
    if (start < span.first || oldEnd > span.last + 1) return copy(transcript = value, segments = segments)
    if (replacement.any { it == '\n' || it == '\r' }) return copy(transcript = value, segments = segments)

    val old = segments[target.index]
    val body = transcript.substring(span.first, span.last + 1)
    val text = body.replaceRange(
        startIndex = start - span.first,
        endIndex = oldEnd - span.first,
        replacement = replacement,
    )
    if (text.isBlank()) return copy(transcript = value, segments = segments)
    return copy(transcript = value, segments = segments.mapIndexed { index, every ->
        if (index == target.index) old.copy(text = text) else every
    })
}

/**
 * Returns null unless every trimmed, non-empty segment text occurs in order, with only labels or
 * whitespace between matches and after the last.
 */
private fun transcriptSpeechSpans(transcript: String, segments: List<TimedSpeech>): List<IntRange>? {
    val labels = speakerLabelPattern.findAll(transcript).map { it.range }.iterator()
    var label = if (labels.hasNext()) labels.next() else null
    var search = 0
    val spans = ArrayList<IntRange>(segments.size)
    segments.forEach { segment ->
        val text = segment.text.trim()
        if (text.isEmpty()) return null
        var start = transcript.indexOf(text, search)
        while (start >= 0) {
            val currentLabel = label ?: break
            if (currentLabel.first >= start + text.length) break
            label = if (labels.hasNext()) labels.next() else null
            // A match overlapping a label is looked for again after that label, and labels before
            // the match are used up.
            if (currentLabel.last >= start) start = transcript.indexOf(text, currentLabel.last + 1)
        }
        if (start < 0 || !transcript.substring(search, start).replace(speakerLabelPattern, "").isBlank()) return null
        val end = start + text.length
        spans += start until end
        search = end
    }
    return if (transcript.substring(search).isBlank()) spans else null
}

fun meetingTermCount(result: RecordingResult, term: String): Int {
    if (term.isBlank()) return 0
    fun count(value: String): Int = Regex(Regex.escape(term)).findAll(value).count()
    fun node(mapNode: MindMapNode): Int = count(mapNode.topic) + mapNode.children.sumOf { node(it) }

    var total = count(result.transcript) + count(result.summary) + result.keyPoints.sumOf(::count)
    // Action items are counted only when there are no tasks.
    if (result.tasks.isEmpty()) total += result.actionItems.sumOf(::count)
    total += node(result.mindMap)
    total += count(result.insightText())
    return total
}
